package org.selvarix.util.jena.sparql.function.library;

import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase0;

/**
 * This function class implements the math:pi function for ARQ.
 */
public class MATH_pi extends FunctionBase0 {

	public MATH_pi() 
	{
	}

	@Override
	public NodeValue exec() {
		return NodeValue.makeDouble(Math.PI);
	}
}
