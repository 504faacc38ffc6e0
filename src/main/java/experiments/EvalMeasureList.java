/*
 * Runs each listed measure on one hypothesis and adds each result to one Result named after the
 * whole list.
 */
package experiments;

import java.util.ArrayList;

/**
 * Several measures evaluated together: one Result gathering the result of each.
 */
public class EvalMeasureList extends EvalMeasure {

	protected ArrayList<EvalMeasure> mes;

	public EvalMeasureList(ArrayList<EvalMeasure> mes) {
		this.mes = mes;
	}

	@Override
	public String getName() {
		String s = "List of Measures :";
		for (EvalMeasure m : mes)
			s += " " + m.getName();
		return s;
	}

	@Override
	public Result eval(Hyp hyp) {
		Result res = new Result(getName(), "" + hyp.getModel());
		// Measures run in list order, each on the same hypothesis.
		for (EvalMeasure m : mes)
			res.add(m.eval(hyp));
		return res;
	}
}
