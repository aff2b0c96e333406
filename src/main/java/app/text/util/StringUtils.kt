/*
 * Small top-level helpers that join strings, numbers and objects through StringBuilder or the +
 * operator, and a few that run the joined text as SQL on an SQLCipher database. @file:JvmName
 * makes Java callers reach them as static methods on a class named StringUtils. Helpers that take
 * a StringBuilder append to the caller's builder and so change it. Some of them return the
 * builder's full contents, others return a new builder for the caller's next statement. Nothing
 * here keeps state between calls.
 */
@file:JvmName("StringUtils")

package app.text.util

import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.soltavia.csg4.typed_query.SqlProperty
import com.soltavia.csg4.typed_query.TypedQuery
import java.util.Arrays
import net.sqlcipher.database.SQLiteDatabase
import org.xmlpull.v1.XmlPullParser

/**
 * Subtracts b from a, scales by c and offsets by d: mapValue(5f, 1f, 2f, 3f) gives (5 - 1) * 2 + 3
 * = 11.
 */
fun mapValue(a: Float, b: Float, c: Float, d: Float): Float {
    return (a -b)*c + d
}

/**
 * A null string becomes the text "null" through toString, so lengthPlus(null, 2) returns 4 + 2 =
 * 6.
 */
fun lengthPlus(string: String?, i: Int): Int {
    return string.toString().length + i
}

/**
 * size only sets the builder's starting capacity, so the text is the same for any non-negative
 * size; a negative size makes the StringBuilder constructor throw.
 */
fun concatThree(size: Int, a: String, b: String, c: String): String {
    return StringBuilder(size)
        .append(a)
        .append(b)
        .append(c)
        .toString()
}

/**
 * The caller's builder keeps the added text after the call, and the return value is the whole
 * builder content, including anything appended before.
 */
fun appendViewInfo(recyclerView: RecyclerView, sb: StringBuilder): String {
    sb.append(recyclerView.toString())
    return sb.toString()
}

fun concatLong(a: String, b: Long): String {
    return a + b
}

fun concatUri(a: String, b: Uri): String {
    return a + b
}

fun concatFragment(a: String, b: Fragment, c: String): String {
    return a + b + c
}

/**
 * A null b is appended as the text "null", so concatObject("x=", null) gives "x=null".
 */
fun concatObject(a: String, b: Any?): String {
    return a + b
}

fun concatStrings(a: String, b: String): String {
    return a + b
}

fun concatThreeStrings(a: String, b: String, c: String): String {
    return a + b + c
}

fun appendIntAndString(sb: StringBuilder, i: Int, s: String): String {
    sb.append(i)
    sb.append(s)
    return sb.toString()
}

fun appendLongAndString(sb: StringBuilder, l: Long, s: String): String {
    sb.append(l)
    sb.append(s)
    return sb.toString()
}

fun appendStrings(sb: StringBuilder, s: String, t: String): String {
    sb.append(s)
    sb.append(t)
    return sb.toString()
}

/**
 * positionDescription is the parser's own text about its current place in the input; label goes
 * after it.
 */
fun appendPositionDescription(parser: XmlPullParser, sb: StringBuilder, label: String): String {
    sb.append(parser.positionDescription)
    sb.append(label)
    return sb.toString()
}

// expression names the formatted value for the not-null check; String.format never returns null
fun formatChecked(args: Array<Any?>, count: Int, format: String, expression: String): String {
    // Only the first count entries of args become format arguments: args [1, 2, 3] with count 2
    // and format "%d-%d" gives "1-2". A count above args.size pads with nulls through
    // Arrays.copyOf, and a negative count throws.
    return String.format(format, *Arrays.copyOf(args, count))
}

/**
 * Returns the builder itself rather than its text, so the caller can keep appending; size is only
 * the initial capacity.
 */
fun newStringBuilderFour(size: Int, a: String, b: String, c: String, d: String): StringBuilder {
    return StringBuilder(size).append(a).append(b).append(c).append(d)
}

fun newStringBuilder(secondPartTempKeyName: String): StringBuilder {
    return StringBuilder().append(secondPartTempKeyName)
}

/**
 * newStringBuilderWithInt("page ", 3, " of") holds "page 3 of".
 */
fun newStringBuilderWithInt(firstPart: String, n: Int, rest: String): StringBuilder {
    return StringBuilder().append(firstPart).append(n).append(rest)
}

fun newStringBuilderWithInts(first: String, a: Int, middle: String, b: Int, last: String): StringBuilder {
    return StringBuilder().append(first).append(a).append(middle).append(b).append(last)
}

/**
 * Finishes the statement in sb with part1 and part2, runs it, then starts a fresh builder holding
 * prefix for the next statement; sb itself still holds the executed text.
 */
fun execSqlAndAppend(sb: StringBuilder, part1: String, part2: String, db: SQLiteDatabase, prefix: String): StringBuilder {
    sb.append(part1)
    sb.append(part2)
    // If execSQL throws, no new builder is made and the exception reaches the caller.
    db.execSQL(sb.toString())
    return StringBuilder().append(prefix)
}

fun appendAndExecSql(sb: StringBuilder, first: String, second: String, db: SQLiteDatabase) {
    sb.append(first)
    sb.append(second)
    db.execSQL(sb.toString())
}

/**
 * Unlike execSqlAndAppend, only bridge is added before the statement runs, and the new builder
 * starts with a then b.
 */
fun execSqlAndAppendPair(sb: StringBuilder, bridge: String, db: SQLiteDatabase, a: String, b: String): StringBuilder {
    sb.append(bridge)
    db.execSQL(sb.toString())
    return StringBuilder().append(a).append(b)
}

/**
 * The condition from property.equalTo(roomId) is wrapped by query.createCondition before where
 * receives it; nothing is returned, so any effect stays in query.
 */
fun bindQueryProperty(roomId: Int, property: SqlProperty, query: TypedQuery) {
    query.where(query.createCondition(property.equalTo(roomId)))
}

fun discardStringBuilder(size: Int, a: String, b: String) {
    java.lang.StringBuilder(size).append(a).append(b).toString()
}

/**
 * The three parts are joined with no separator, so any spaces between SQL clauses must already be
 * in them.
 */
fun execSqlConcat(a: String, b: String, c: String, db: SQLiteDatabase) {
    db.execSQL(a + b + c)
}

fun appendFour(sb: StringBuilder, a: String, b: String, c: String, d: String) {
    sb.append(a)
    sb.append(b)
    sb.append(c)
    sb.append(d)
}

/**
 * Appends in argument order with char between s2 and s3: ("a", "b", '=', "c") adds "ab=c".
 */
fun appendStringsWithChar(sb: StringBuilder, s1: String, s2: String, char: Char, s3: String) {
    sb.append(s1)
    sb.append(s2)
    sb.append(char)
    sb.append(s3)
}

fun appendWithChar(sb: StringBuilder, temp: String, char: Char, tempKeyName: String) {
    sb.append(temp)
    sb.append(char)
    sb.append(tempKeyName)
}

/**
 * The char goes right after symbol and before temp and tempKeyName.
 */
fun appendWithCharAndTwo(sb: StringBuilder, symbol: String, char: Char, temp: String, tempKeyName: String) {
    sb.append(symbol)
    sb.append(char)
    sb.append(temp)
    sb.append(tempKeyName)
}

/**
 * concatWithInt("id", 7, ";") gives "id7;".
 */
fun concatWithInt(s1: String, n: Int, s2: String): String {
    return s1 + n + s2
}

fun newStringBuilderPair(firstPart: String, secondPart: String): StringBuilder {
    return StringBuilder().append(firstPart).append(secondPart)
}

fun discardConcatInt(first: String, n: Int) {
    first + n
}

fun discardConcat(a: String, b: String) {
    a + b
}

fun concatInt(a: String, b: Int): String {
    return a + b
}
