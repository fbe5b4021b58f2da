// Stand-in for Lottie's bundled moshi JsonReader (Lottie AAR not served as a jar here): the token reader Lottie's parsers read compositions with.
package com.airbnb.lottie.parser.moshi;

import java.io.Closeable;
import java.io.IOException;

public abstract class JsonReader implements Closeable {
    public enum Token {
        BEGIN_ARRAY,
        END_ARRAY,
        BEGIN_OBJECT,
        END_OBJECT,
        NAME,
        STRING,
        NUMBER,
        BOOLEAN,
        NULL,
        END_DOCUMENT
    }

    public abstract void beginArray() throws IOException;

    public abstract void endArray() throws IOException;

    public abstract void beginObject() throws IOException;

    public abstract void endObject() throws IOException;

    public abstract boolean hasNext() throws IOException;

    public abstract Token peek() throws IOException;

    public abstract String nextName() throws IOException;

    public abstract double nextDouble() throws IOException;

    public abstract void skipValue() throws IOException;
}
