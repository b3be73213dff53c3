/*
 * Runs a command-line RDF tool. processCLParameters reads the switches into static fields, and
 * main then builds a JenaModelWrapper from them. Depending on the last mode switch, main
 * translates the data, runs a SPARQL query, prints a class tree or validates the model. init must
 * come first, because it creates the logger main uses, registers the extra SPARQL functions and
 * configures log4j from bundled properties. Query results are printed by their runtime type: text
 * as is, result sets through the formatter chosen with -pp, and constructed graphs to standard
 * output or the -of file. Unknown switches and missing values print the help text and end the
 * process.
 */
package org.selvarix.util;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;

import java.io.FileWriter;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.selvarix.util.jena.sparql.function.library.XPathMathFunctions;

public class ParseRDF {
	static final String defaultNS = "http://selvarix.org/default-ont#";

	/**
	 * Serialisation language for translation and for constructed graphs; -ol replaces it with its
	 * upper-cased value.
	 */
	static String outputLanguage = "N3";

	static String inputFileDefault = "<none>";

	/**
	 * The value STDOUT means standard output; -of replaces it with a file path, which is also
	 * handed to the wrapper.
	 */
	static String outputFile = "STDOUT";

	static String ruleFile = "<none>";

	static String queryFile = "test.sparql";

	/**
	 * Set to true by -inf, -r and -pellet; it is passed to the wrapper constructor.
	 */
	static boolean inferenceSupport = false;

	/**
	 * INTERNAL unless -r or -pellet changes it; -r keeps the value exactly as typed, while -pellet
	 * stores PELLET.
	 */
	static String reasonerAddress = "INTERNAL";

	/**
	 * Filled by -if with addresses already run through parseAddress, in the order given.
	 */
	static Vector<String> inputFiles = new Vector<String>();

	static Logger logger;

	/**
	 * Chooses how formattedResultsOutput prints result sets: PLAIN, RDF or XML, compared
	 * case-insensitively.
	 */
	static String prettyPrint = "PLAIN";

	/**
	 * Fixed at JAR here, so init loads the properties bundled with the class rather than a file in
	 * the working directory.
	 */
	static String packageFormat = "JAR";

	static String commentString = "#";

	static boolean classtree = false;

	public static void main(String[] args) {
		// init runs first because it creates the logger used on the next line.
		init();

		// process commandline arguments
			logger.debug("### Processing CommandLine Arguments ");

			// With no arguments only the help is shown, and the process exits with status 1.
			if (args.length == 0) {
				printHelp();
				System.exit(1);
			}

			// The returned mode comes from the last mode switch seen; parsing also fills the
			// static settings read on the next lines.
			String modus = processCLParameters(args);

			// perform action depending on what was selected
			JenaModelWrapper model = new JenaModelWrapper(inputFiles,
					inferenceSupport, reasonerAddress, outputLanguage,
					outputFile, false);

			// Mode values are t (translate), q (query), ct (class tree) and v (validate); unknown
			// means none of -t, -q, -qf, -e or -v was given.
			if (modus.equals("unknown")) {
				System.out.println("Use -t or -q to tell me what to do.");
				printHelp();
			} else {
				logger.debug("### Modus :<" + modus + ">");

				if (modus.equals("t")) {
					logger.debug("### Translate Data File");
					model.outputModel(outputLanguage);
				} else if (modus.equals("q")) {
					// query execution
					String querystring = JenaModelWrapper
							.readFileIntoString(queryFile);
					// The result may be a String, a ResultSet or a Model; printResult picks the
					// output by runtime type.
					Object result = model.executeSPARQLQuery(querystring);
					printResult(result);
				} else if (modus.equals("ct")) {
					System.out.println("... print class tree:");
					model.printClassTree();
				}else if (modus.equals("v")) {
					// validate the model
					model.validateModel();
				}
			}
			System.out.println("Finished.");
	}

	private static void init() {
		logger = Logger.getLogger("org.selvarix.util.ParseRDF");
		// register additional SPARQL-Functions
		logger.debug("### Registering XPathMathFunctions");
		// Registered during start-up, so the extra functions exist before the wrapper runs any
		// query.
		XPathMathFunctions.register();
		// detect the used package format and init log4j
		if (packageFormat.toUpperCase().equals("JAR")) {
			// Uses whatever loadConfiguration returns; if the resource could not be read, that is
			// an empty set.
			PropertyConfigurator.configure(loadConfiguration());
		} else if (packageFormat.toUpperCase().equals("TAR")) {
			// check for the log4j config file
			try {
				PropertyConfigurator.configure("log4j.properties");
			} catch (Exception e) {
				System.out
						.println("No log4j-configuration file found. Using the one provided with the package.");
			}
		}
	}

	private static String processCLParameters(String[] args) {
		String modus = "unknown";
		// Arguments are read left to right; a switch that takes a value advances i with ++i, so
		// the loop does not revisit the value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				if (args[i].equals("-h")) {
					printHelp();
					System.exit(0);
				}
				// parameter
				if (args[i].equals("-if")) {
					while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
						inputFiles.addElement(parseAddress(getParameterValue(
								args, ++i)));
					}
				} else if (args[i].equals("-of")) {
					outputFile = getParameterValue(args, ++i);
				} else if (args[i].equals("-il")) {
				} else if (args[i].equals("-ol")) {
					// An unknown language is only reported; parsing continues and the value is
					// kept.
					outputLanguage = getParameterValue(args, ++i).toUpperCase();
					if (!JenaModelWrapper
							.checkOutputLanguage(outputLanguage)) {
						System.out.println("Unknown Output-Language "
								+ outputLanguage + ". Known are:\n"
								+ arrayToString(
										JenaModelWrapper.knownOutputLanguages,
										" "));
					}
				} else if (args[i].equals("-qf")) {
					// -qf implies query mode, so -q can be left out.
					modus = "q";
					queryFile = getParameterValue(args, ++i);
				} else if (args[i].equals("-rf")) {
					ruleFile = getParameterValue(args, ++i);
					// Also copied into the wrapper's static field, which is set before main
					// constructs the wrapper.
					JenaModelWrapper.ruleFile = ruleFile;
				} else if (args[i].equals("-t")) {
					modus = "t";
				} else if (args[i].equals("-q")) {
					modus = "q";
				} else if (args[i].equals("-inf")) {
					inferenceSupport = true;
				} else if (args[i].equals("-r")) {
					inferenceSupport = true;
					reasonerAddress = getParameterValue(args, ++i);
				} else if (args[i].equals("-pp")) {
					prettyPrint = getParameterValue(args, ++i).toUpperCase();
					if (!JenaModelWrapper
							.checkOutputFormatter(prettyPrint)) {
						System.out.println("Unknown Output Formatter "
								+ prettyPrint
								+ ". Known are:\n"
								+ arrayToString(
										JenaModelWrapper.allowedOutputFormatters,
										" "));
					}
				} else if (args[i].equals("-pellet")) {
					reasonerAddress = "PELLET";
					inferenceSupport = true;
				} else if (args[i].equals("-e")) {
					modus = "ct";
					classtree = true;
				} else if (args[i].equals("-validate")
						|| args[i].equals("-v")) {
					modus = "v";
				} else {
					// Any other dash switch prints the help and exits with status 1.
					System.out.println("Unknown commandline-switch '"
							+ args[i] + "' .");
					printHelp();
					System.exit(1);
				}
			} else {
				// A bare argument that no preceding switch consumed ends the program with status
				// 1, without printing the help.
				System.out
						.println("You didn't specify what to do with this parameter:\n"
								+ args[i]
								+ "\nIf it is a filename, you have to give one of: [-qf | -if | -of ] ");
				System.exit(1);
			}
		}
		return modus;
	}

	private static String getParameterValue(String[] args, int pos) {
		// A value counts as missing when pos is past the last index or the argument there starts
		// with '-', so values beginning with '-' cannot be passed.
		if (pos == args.length || args[pos].startsWith("-")) {
			System.out
					.println("Failure, no value provided with commandline parameter!");
			printHelp();
			System.exit(1);
		}
		return args[pos];
	}

	private static void printResult(Object result) {
		if (result instanceof String) {
			System.out.println(result);
		} else if (result instanceof ResultSet) {
			// The row count is taken from a copy, and that copy is then handed on for formatting.
			ResultSet copyOfResultSet = ResultSetFactory
					.copyResults((ResultSet) result);
			int numberOfResults = ResultSetFormatter.toList(
					copyOfResultSet).size();

			if (formattedResultsOutput(copyOfResultSet)) {
				System.out.println("Successfully printed " + numberOfResults
						+ " query results.");
			}
		} else if (result instanceof Model) {
			Model constrModel = (Model) result;
			// A null path or STDOUT writes to standard output; otherwise try-with-resources closes
			// the file writer, and any write error is printed rather than thrown.
			if (outputFile == null || outputFile.equals("STDOUT")) {
				constrModel.write(System.out, outputLanguage);
				System.out
						.println("\n\nSuccessfully wrote constructed rdf-graph.");
			} else {
				if (outputFile != null) {
					try (FileWriter writer = new FileWriter(outputFile)) {
						System.out.println("Writing constructed Model in "
								+ outputLanguage + " ...\n");
						constrModel.write(writer, outputLanguage);
					} catch (Exception e) {
						System.out.println("Error writing model to "
								+ outputFile + ":");
						System.out.println(e.toString());
					}
				}
			}
		}
	}

	private static boolean formattedResultsOutput(ResultSet results) {
		ResultSet copyOfResults = ResultSetFactory
				.copyResults(results);

		System.out.print("Query result as ");
		// Matching is case-insensitive; any value other than PLAIN, RDF or XML prints only the
		// heading, and true is returned in every case.
		if (prettyPrint.toUpperCase().equals("PLAIN")) {
			System.out.println(" plain text:");
			ResultSetFormatter.out(System.out, copyOfResults);
		} else if (prettyPrint.toUpperCase().equals("RDF")) {
			System.out.println(" RDF data, Outputlanguage <"
					+ outputLanguage + ">. ");
			// The RDF form of the results uses the same output language as translation.
			ResultSetFormatter.outputAsRDF(System.out, outputLanguage
					.toUpperCase(), copyOfResults);
		} else if (prettyPrint.toUpperCase().equals("XML")) {
			System.out.println(" XML:");
			ResultSetFormatter.outputAsXML(System.out, copyOfResults);
		}
		return true;
	}

	/**
	 * Joins all elements, the last one followed by a single space instead of the delimiter:
	 * {"N3","TTL"} with " | " gives "N3 | TTL ". The array must hold at least one element.
	 */
	public static String arrayToString(String[] stringarray, String delimiter) {
		String returnstring = "";
		for (int i = 0; i < (stringarray.length - 1); i++) {
			returnstring += stringarray[i] + delimiter;
		}
		returnstring += stringarray[stringarray.length - 1] + " ";
		return returnstring;
	}

	private static String parseAddress(String address) {
		if (address.contains(":")) {
			// full reference
			return address;
		} else {
			// assume a local file
			return "file:" + address;
		}
	}

	// loads the logging-configuration bundled next to this class
	public static Properties loadConfiguration() {
		InputStream is;
		Properties prop = new Properties();
		// The resource name resolves relative to this class's package; if it is absent the stream
		// is null, load throws, the message is printed and the empty Properties is returned.
		try {
			is = ParseRDF.class
					.getResourceAsStream("log4j.properties");
			prop.load(is);
			is.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return prop;
	}

	static private void printHelp() {
		// Bracketed defaults are the current static values, so help printed after some switches
		// were parsed shows those values instead.
		System.out.println("Usage: java -jar org.selvarix.util.jar -command\n"
				+ "\n"
				+ "Operating Modes:\n"
				+ "-h   print this helpmessage\n"
				+ "-t   translate data\n"
				+ "-q   sparql-query\n"
				+ "-e   print the class tree (per default used together with the pellet inference engine)\n"
				+ "-v   validate the given model (using pellet per default)\n"
				+ "\n"
				+ "Additional parameters:\n"
				+ "-if  inputfile(s) [" + inputFileDefault + "]\n"
				+ "     Examples: /path/to/test.n3\n"
				+ "               file:///path/to/test.n3\n"
				+ "               http://example.com/test.n3\n"
				+ "-of  outputfile [" + outputFile + "]\n"
				+ "-qf  file containing the SPARQL-Query [" + queryFile + "]\n"
				+ "     (if -qf is used -q can be ommitted)\n"
				+ "-rf  file containing the rules for the ruleengine [" + ruleFile + "]\n"
				+ "-ol  outputlanguage [" + outputLanguage + "]  { "
				+ arrayToString(JenaModelWrapper.knownOutputLanguages, " | ") + "}\n"
				+ "-inf turn on inference support [" + inferenceSupport + "]\n"
				+ "-r   reasoneraddress [" + reasonerAddress + "] { internal | pellet | fw | bw }\n"
				+ "     (-pellet is a shortcut for -r pellet)\n"
				+ "-pp  pretty print query results [" + prettyPrint + "]  { "
				+ arrayToString(JenaModelWrapper.allowedOutputFormatters, " | ") + "}");
	}
}
