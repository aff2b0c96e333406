/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.internal;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A DAO's table: its name (the DAO's TABLENAME) and its columns, read from the DAO's nested
 * Properties class in ordinal order; plus the identity scope a session gives it.
 */
public final class DaoConfig implements Cloneable {
    public final SQLiteDatabase db;
    public final String tablename;
    public final Property[] properties;
    public final String[] allColumns;
    public final String[] pkColumns;
    public final String[] nonPkColumns;
    public final Property pkProperty;
    public IdentityScope<?, ?> identityScope;

    public DaoConfig(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>> daoClass) {
        this.db = db;
        try {
            tablename = (String) daoClass.getField("TABLENAME").get(null);
            Class<?> propertiesClass = Class.forName(daoClass.getName() + "$Properties", true, daoClass.getClassLoader());
            List<Property> found = new ArrayList<>();
            for (Field field : propertiesClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Property.class) {
                    found.add((Property) field.get(null));
                }
            }
            properties = new Property[found.size()];
            for (Property property : found) {
                if (property.ordinal < 0 || property.ordinal >= properties.length || properties[property.ordinal] != null) {
                    throw new DaoException("Bad property ordinal " + property.ordinal + " in " + daoClass.getName());
                }
                properties[property.ordinal] = property;
            }
        } catch (ReflectiveOperationException e) {
            throw new DaoException("Could not read the properties of " + daoClass.getName(), e);
        }
        allColumns = new String[properties.length];
        List<String> pk = new ArrayList<>();
        List<String> nonPk = new ArrayList<>();
        Property pkFound = null;
        for (Property property : properties) {
            allColumns[property.ordinal] = property.columnName;
            if (property.primaryKey) {
                pk.add(property.columnName);
                pkFound = property;
            } else {
                nonPk.add(property.columnName);
            }
        }
        pkColumns = pk.toArray(new String[0]);
        nonPkColumns = nonPk.toArray(new String[0]);
        pkProperty = pkColumns.length == 1 ? pkFound : null;
    }

    public void initIdentityScope(IdentityScopeType type) {
        identityScope = type == IdentityScopeType.Session ? new IdentityScope<>() : null;
    }

    @Override
    public DaoConfig clone() {
        try {
            DaoConfig copy = (DaoConfig) super.clone();
            copy.identityScope = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
