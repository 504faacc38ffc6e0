/*
 * Sets each used parameter's direction to minus the square root of a per-parameter running mean of
 * squared gradients, divided by the current gradient and clamped to [-100,100]; the running values
 * persist in a map across calls.
 */
package mlp;

import java.util.HashMap;

class BenjaminGradientDirection extends DescentDirection
{
	protected float lambda;
	
	protected int nb_reinit;

	HashMap<Parameter,Float> gis=new HashMap<Parameter,Float>();
	
	public BenjaminGradientDirection()
	{
		this(0.5f,-1);
	}
	
	public BenjaminGradientDirection(float lambda)
	{
		this(lambda,-1);
	}
	
	public BenjaminGradientDirection(float lambda, int _nb_reinit)
	{
		this.lambda=lambda;
		this.nb_reinit=_nb_reinit;
	}
	
	@Override
	public void computeDirection(MLPModel loss)
	{
		nb++;
		Parameters params=loss.getUsedParams();
		for(Parameter p:params.getParams())
		{
			Float g=gis.get(p);
			// A new parameter starts at 1: with lambda 0.5 and gradient 2, g=0.5*1+0.5*4=2.5 and
			// the direction is -sqrt(2.5)/2, about -0.79.
			g=(g==null)?(float)1:(float)g;
			
			p.last_gradient=p.gradient;
			
			g=lambda*g+(1-lambda)*p.gradient*p.gradient;
			
			if (nb_reinit>0 && (nb%nb_reinit==0))
			{
				g=(float)1*p.gradient*p.gradient;
			}
			
			gis.put(p, g);
			if (p.gradient!=0)
			{
				p.direction=(float)(-Math.sqrt(g)/p.gradient);
				// Bloquer un peu les poids trop instables ...
				if (p.direction<-100){p.direction=-100;}
				if (p.direction>100){p.direction=100;}
			}
			else
			{
				p.direction=0f;
			}
		}
	}
}
