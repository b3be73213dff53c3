package org.selvarix.util.jena.sparql.function.library;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase2;

/**
 * This function class implements the math:pow function for ARQ.
 */
public class MATH_pow extends FunctionBase2 {

	public MATH_pow() 
	{
	}

	@Override
	public NodeValue exec(final NodeValue arg1, final NodeValue arg2) {
		return NodeValue.makeDouble(Math.pow(arg1.getDouble(), arg2.getDouble()));
	}
}
