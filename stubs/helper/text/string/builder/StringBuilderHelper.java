// Stand-in for the outside helper library class helper.text.string.builder.StringBuilderHelper.
package helper.text.string.builder;

public class StringBuilderHelper {
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
