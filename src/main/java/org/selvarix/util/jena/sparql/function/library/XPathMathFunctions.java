/*
 * Makes fourteen math function classes callable from ARQ SPARQL queries by registering each class
 * under an IRI formed from the XPath math namespace plus its function name. The public register
 * method must run before a query uses these functions; RDFServlet calls it from its constructor.
 */
package org.selvarix.util.jena.sparql.function.library;

import com.hp.hpl.jena.sparql.function.FunctionBase;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;

/**
 * This class registers some XPath math functions for ARQ.
 */
public class XPathMathFunctions {

	private static final String XPATH_MATH_FUNCTIONS_NS =
		"http://www.w3.org/2005/xpath-functions/math#";

	/**
	 * Registers the supported XPath math functions with ARQ.
	 */
	public static void register() {
		register("acos", MATH_acos.class);
		register("asin", MATH_asin.class);
		register("atan", MATH_atan.class);
		register("atan2", MATH_atan2.class);
		register("cos", MATH_cos.class);
		register("exp", MATH_exp.class);
		register("exp10", MATH_exp10.class);
		register("log", MATH_log.class);
		register("log10", MATH_log10.class);
		register("pi", MATH_pi.class);
		register("pow", MATH_pow.class);
		register("sin", MATH_sin.class);
		register("sqrt", MATH_sqrt.class);
		register("tan", MATH_tan.class);
	}

	private static final void register(final String functionName, final Class<? extends FunctionBase> functionClass) {
		// The name is appended directly to the namespace, which ends in '#', so each key is that
		// namespace followed by the name.
		final String functionQName = XPATH_MATH_FUNCTIONS_NS + functionName;
		FunctionRegistry.get().put(functionQName, functionClass);
	}
}
