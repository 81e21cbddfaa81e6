/*
 * Stand-in for Umeng push's ITagManager (not served here): the answer of a tag request.
 */
package com.umeng.message.common.inter;

public interface ITagManager {
    class Result {
        /** The answer in JSON text. */
        public String jsonString;
        /** On failure the error code in decimal digits, else null. */
        public String errors;

        public Result(String jsonString, String errors) {
            this.jsonString = jsonString;
            this.errors = errors;
        }
    }
}
