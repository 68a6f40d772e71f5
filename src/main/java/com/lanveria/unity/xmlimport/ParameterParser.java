/*
 * Reads one parameter element from a pull parser that another parser has already positioned,
 * building a Parameter tied to the given Function. parseParameters runs the event loop and passes
 * each start tag to handleTag, which starts a new Parameter, hands a nested function element to
 * FunctionParser, or fills a field. When a BatchedSaver is given, saving is left to it and nested
 * functions are queued there; otherwise the Parameter is saved on its closing tag.
 */
package com.lanveria.unity.xmlimport;

import android.content.Context;

import com.lanveria.unity.orm.BatchedSaver;
import com.lanveria.unity.orm.Function;
import com.lanveria.unity.orm.Parameter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParameterParser {

	private static Parameter handleTag(Context ctx, Parameter param,
			Function fn, XmlPullParser pullParser, String name, int depth,
			BatchedSaver savers) throws IOException, XmlPullParserException {

		// Start tags shallower than minDepth leave the current parameter as it is.
		if (pullParser.getDepth() < depth) {
			return param;
		}

		if (name.equals("parameter")) {
			param = new Parameter();
			param.function = fn;
			return param;
		} else if (name.equals("function")) {
			// The nested function is given the current parameter and its own start depth; its
			// result is queued only when batching.
			Function output = FunctionParser.parseFunction(ctx, pullParser,
					null, param, pullParser.getDepth(), savers);
			if (savers != null && output != null) {
				savers.functions.add(output);
			}
		} else {
			readParameterField(ctx, param, pullParser, name);
		}

		return param;
	}

	public static Parameter parseParameters(Context ctx,
			XmlPullParser pullParser, Function fn, int minDepth,
			BatchedSaver savers) throws IOException, XmlPullParserException {
		int eventType = pullParser.getEventType();
		Parameter param = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				param = handleTag(ctx, param, fn, pullParser,
						pullParser.getName(), minDepth, savers);
			} else if (eventType == XmlPullParser.END_TAG) {
				// Returns on the first closing parameter tag at or below minDepth, leaving the
				// parser on that end tag for the caller.
				if (pullParser.getName().equals("parameter")
						&& pullParser.getDepth() >= minDepth) {
					if (param != null && savers == null) {
						param.save(ctx);
					}

					return param;
				}
			}

			eventType = pullParser.next();
		}

		return param;
	}

	private static void readParameterField(Context ctx, Parameter param,
			XmlPullParser pullParser, String name) throws IOException,
			XmlPullParserException {
		// Other child tags are ignored; nextText moves the parser onto the child's end tag.
		if (name.equals("value")) {
			param.value = pullParser.nextText();
		} else if (name.equals("id")) {
			param.foreignId = pullParser.nextText();
		}
	}

}
