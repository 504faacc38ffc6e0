/*
 * Sets each used parameter's direction to minus an exponentially weighted average of its
 * gradients, kept per parameter as a decaying sum and a decaying count in two maps that persist
 * across calls.
 */
package mlp;

import java.util.HashMap;

/** An average Gradient direction.
 * direction[i] = -s[i]/n[i] where s[i]=ratio*s[i]+gradient[i] and n[i]=ratio*n[i]+1 at each iteration
 */
class AverageGradientDirection extends DescentDirection
{
	int reinit=100000;
	HashMap<Parameter,Float> nbs=new HashMap<Parameter,Float>();
	HashMap<Parameter,Float> sums=new HashMap<Parameter,Float>();
	float ratio=0.5f;
	
	@Override
	public void computeDirection(MLPModel loss)
	{
		nb++;
		Parameters params=loss.getUsedParams();
		for(Parameter p:params.getParams())
		{
			Float n=nbs.get(p);
			n=(n==null)?(float)0:(float)n;
			Float s=sums.get(p);
			s=(s==null)?(float)0:(float)s;
			p.last_gradient=p.gradient;
			
			s=ratio*s+p.gradient; n=ratio*n+1;
			// With ratio 0.5 the count tends to 2 and never reaches reinit, so only ratios near 1
			// trigger the reset.
			if (reinit>0 && n>reinit)
			{
				n=(float)1;
				s=(float)1*p.gradient;
			}
			
			sums.put(p, s);
			nbs.put(p, n);
			float av=(float)s/n;
			p.direction=-av;
		}
		
	}

}
