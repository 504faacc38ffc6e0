package mlp;

/** 
 * Fletcher-Reeves nonlinear conjugate gradient direction
 * 
 * s_k = r_{k+1} + beta_{k+1}^{FR} s_k-1
 * 
 * with 
 * 
 * beta_{k+1}^{FR} = r_{k+1}^T r_{k+1} / r_{k}^T r_{k}
 * 
 * residual =-gradient
 *
 */


class FR_ConjugateGradientDirection extends DescentDirection {
	protected int nb_reinit;


	public FR_ConjugateGradientDirection() {
		this(0);
	}

	public FR_ConjugateGradientDirection(int _nb_reinit) {
		this.nb_reinit = _nb_reinit;

	}


	@Override
	public void computeDirection(MLPModel loss) {

		Parameters params=loss.getParams();

		nb++;

		float norm,normlast;
		norm=0;
		normlast=0;
		for(Parameter p : params.getParams()) {
			// With nb_reinit at 0 or below, the direction is never reset. Otherwise every
			// nb_reinit-th call zeroes gradient, last_gradient and direction.
			if ((nb_reinit>0) && (nb%nb_reinit==0)) {
				// periodic reinitialisation
				p.gradient=0;
				p.last_gradient=p.gradient;
				p.direction=0;
			}
			else { 
				p.direction=-p.gradient;//D_{k+1}= -gradient_{k+1}
				norm+=p.gradient*p.gradient;
				normlast+=p.last_gradient*p.last_gradient;
			}

		}
		float beta=norm;
		// When normlast is 0 (first call or after a reset), beta stays equal to norm. Example:
		// norm 4, normlast 2 gives beta 2.
		if (normlast!=0) beta/=normlast; 

		// apply : new_d =-grad+beta*last_d
		for(Parameter p : params.getParams()) {

			if ((nb_reinit>0)&&(nb%nb_reinit==0)) ; //direction = 0 already
			else {
				p.direction+=beta*p.last_direction;
				// Saved only after beta is computed, so the next call's normlast is this call's
				// norm.
				p.last_gradient=p.gradient;

			}
		}

	}	

}
