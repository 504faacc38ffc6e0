package simon.evalGraphPred;

//link for enumerating links from highest to lowest
public class Wlink implements Comparable<Wlink>{
	public String u1,u2;
	public double w;
			
	Wlink(String uu1,String uu2,double ww){u1=uu1;u2=uu2;w=ww;}

	@Override
	public int compareTo(Wlink o) {
		if(w>o.w)return -1;
		else if(w==o.w)return 0;
		else return 1;
	}
	
}
