/*
 * Models a single emoji entry: names in three forms, an image resource id, a Unicode code point, a
 * numeric type and a text form. The three constructors each produce one kind of entry and fill the
 * fields they don't take with fixed values. Equality and hashing cover all seven fields, so two
 * entries match only when every field matches.
 */
package com.weibo.xvideo.content.module.emotion

class Emotion {
    val chsName: String
    val chtName: String
    val enName: String
    val resId: Int
    val unicode: Int
    val type: Int
    val emojiDes: String

    constructor(chsName: String, chtName: String, enName: String, resId: Int, unicode: Int, type: Int, emojiDes: String) {
        this.chsName = chsName
        this.chtName = chtName
        this.enName = enName
        this.resId = resId
        this.unicode = unicode
        this.type = type
        this.emojiDes = emojiDes
    }

    /**
     * Builds a named entry: the code point is 0, the type is 1 and the text form is empty.
     */
    constructor(chsName: String, chtName: String, enName: String, resId: Int) {
        this.chsName = chsName
        this.chtName = chtName
        this.enName = enName
        this.resId = resId
        this.unicode = 0
        this.type = 1
        this.emojiDes = ""
    }

    /**
     * Builds a code-point entry of type 2 with empty names; Character.toChars gives two chars for
     * code points above 0xFFFF, so the text form holds the whole emoji.
     */
    constructor(unicode: Int, resId: Int) {
        this.chsName = ""
        this.chtName = ""
        this.enName = ""
        this.resId = resId
        this.unicode = unicode
        this.type = 2
        this.emojiDes = String(Character.toChars(unicode))
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is Emotion) {
            other.chsName == chsName && other.chtName == chtName && other.enName == enName && other.resId == resId && other.unicode == unicode && other.type == type && other.emojiDes == emojiDes
        } else {
            false
        }
    }

    /**
     * Combines the same seven fields that equals compares, each step multiplying by 31, so entries
     * that are equal always get the same hash.
     */
    override fun hashCode(): Int {
        var hashCode = chsName.hashCode()
        hashCode = 31 * hashCode + chtName.hashCode()
        hashCode = 31 * hashCode + enName.hashCode()
        hashCode = 31 * hashCode + resId
        hashCode = 31 * hashCode + unicode
        hashCode = 31 * hashCode + type
        hashCode = 31 * hashCode + emojiDes.hashCode()
        return hashCode
    }

    override fun toString(): String {
        return "Emotion(chsName=$chsName, chtName=$chtName, enName=$enName, resId=$resId, unicode=$unicode, type=$type, emojiDes=$emojiDes)"
    }


}
