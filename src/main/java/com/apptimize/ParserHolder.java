/*
 * Mutable pair of a Loader and a ValueParser for one type, reached through static accessors that
 * use raw types. Each setter returns the value it stored, so a call can sit inside an expression.
 */
package com.apptimize;

class ParserHolder<T> {
    Loader<T> loader;
    ValueParser<T> parser;

    ParserHolder() {
    }

    // Entry point for callers that cannot reach the private constructor.
    ParserHolder(ParserHolderAccess access) {
        this();
    }

    static ValueParser setParser(ParserHolder holder, ValueParser parser) {
        holder.parser = parser;
        return parser;
    }

    static Loader setLoader(ParserHolder holder, Loader loader) {
        holder.loader = loader;
        return loader;
    }

    static Loader getLoader(ParserHolder holder) {
        return holder.loader;
    }

    static ValueParser getParser(ParserHolder holder) {
        return holder.parser;
    }
}
