/*
 * Builds a Function from one function element by reading its key and id and passing each parameter
 * element to ParameterParser. parseFunction starts on the function start tag at depth tagDepth and
 * stops at the first function end tag at that depth or deeper. On that end tag the function is
 * linked to its owning formula or parent parameter. Without a BatchedSaver, the function is saved
 * first and then the owner that now refers to it; with a saver, only the in-memory links are set
 * and the caller collects the function.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Formula;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.orm.Parameter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FunctionParser  {
	private static Function parseFunctionElement(Context context,
			Function function, Formula formula, XmlPullParser xmlParser,
			String tagName, int tagDepth, BatchedSaver saver) throws IOException, XmlPullParserException {
		
		// Unlike the formula and step parsers, this handles any tag at or below the function's
		// depth. Unknown tags at any level fall to readFunctionField, which ignores every name
		// except key and id.
		if (xmlParser.getDepth() < tagDepth)
			return function;

		if (tagName.equals("function")) {
			function = new Function();
			function.formula = formula;

		} else if (tagName.equals("parameter")) {
			Parameter parameter = ParameterParser.parseParameters(context, xmlParser, function, xmlParser.getDepth(), saver);
			if (saver != null && parameter != null)
				saver.parameters.add(parameter);
		} else {
			readFunctionField(context, function, xmlParser, tagName);
		}
		return function;
	}

	public static Function parseFunction(Context context, XmlPullParser parser, Formula formula, Parameter parentParameter, int tagDepth, BatchedSaver saver) throws IOException,
			XmlPullParserException {
		int eventType = parser.getEventType();
		Function function = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			final String tagName;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				function = parseFunctionElement(context, function, formula, parser,
						tagName, tagDepth, saver);
				break;

			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				if (tagName.equals("function")
						&& (parser.getDepth() >= tagDepth)) {

					if (function != null) {

						if (saver == null) {
							function.save(context);

						}

						if (formula != null) {
							formula.function = function;
							if (saver == null) {
								formula.save(context);
							}
						}

						if (parentParameter != null) {
							parentParameter.childFunction = function;
							if (saver == null) {
								parentParameter.save(context);
							}
						}

					}
					return function;
				}
				break;
			}
			eventType = parser.next();
		}
		return function;
	}

	private static void readFunctionField(Context context, Function function, XmlPullParser xmlParser,
			String fieldName) throws IOException, XmlPullParserException {

		if (fieldName.equals("key")) {
			function.key = xmlParser.nextText();

		} else if (fieldName.equals("id")) {
			function.foreignId = xmlParser.nextText();

		}
	}
}
