/*
 * Parses the reader's next JSON value into a PointF scaled by the given factor. It accepts an
 * array, an object, or bare numbers read inside a container the caller has already opened, and
 * throws IllegalArgumentException for any other token.
 */
package app.lottie.parser;

import android.graphics.PointF;

import com.airbnb.lottie.parser.moshi.JsonReader;

import java.io.IOException;

public final class PointFParser implements ValueParser {
	public static final PointFParser INSTANCE = new PointFParser();

	@Override
	public Object parse(JsonReader reader, float scale) throws IOException {
		PointF point;
		JsonReader.Token token = reader.peek();
		if (token == JsonReader.Token.BEGIN_ARRAY) {
			point = JsonParsers.jsonToPoint(reader, scale);
		} else if (token == JsonReader.Token.BEGIN_OBJECT) {
			point = JsonParsers.jsonToPoint(reader, scale);
		} else if (token == JsonReader.Token.NUMBER) {
			point = new PointF(
				(float) reader.nextDouble() * scale,
				(float) reader.nextDouble() * scale
			);
			// Remaining values are skipped but the container's end is not consumed, so the caller
			// still has to close it.
			while (reader.hasNext()) {
				reader.skipValue();
			}
		} else {
			throw new IllegalArgumentException(
				"Cannot convert json to point. " +
					"Next token is " + token
			);
		}
		return point;
	}
}
