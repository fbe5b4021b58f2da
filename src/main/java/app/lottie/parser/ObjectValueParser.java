/*
 * Shared, stateless parser that reads the reader's next JSON value as a point scaled by the given
 * factor and returns it as a plain Object.
 */
package app.lottie.parser;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

/**
 * Delegates to {@link JsonParsers#jsonToPoint}.
 */
public final class ObjectValueParser implements ValueParser {
	public static final ObjectValueParser INSTANCE = new ObjectValueParser();

	@Override
	public Object parse(JsonReader reader, float scale) throws IOException {
		return JsonParsers.jsonToPoint(reader, scale);
	}
}
