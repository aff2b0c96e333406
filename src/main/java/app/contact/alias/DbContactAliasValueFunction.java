/*
 * Guava Function that maps a DbContactAlias to its name field; a non-DbContactAlias input fails
 * the cast with ClassCastException, and the private constructor leaves INSTANCE as the only
 * object.
 */
package app.contact.alias;

import com.google.common.base.Function;
import com.prireto.sc3.storage.dao.DbContactAlias;

public final class DbContactAliasValueFunction implements Function {
    public static final DbContactAliasValueFunction INSTANCE = new DbContactAliasValueFunction();

    private DbContactAliasValueFunction() {
    }

    @Override
    public final Object apply(final Object input) {
        return ((DbContactAlias) input).name;
    }

}
