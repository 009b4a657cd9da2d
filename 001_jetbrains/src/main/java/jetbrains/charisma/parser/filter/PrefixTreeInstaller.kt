/*
 * Fills a named prefix tree with values built from entities, so that typed text can be matched
 * against them. Subclasses supply getKey, which turns an entity into (key, offset) pairs, and
 * createFieldValue, which builds the value stored under each key. install and the protected add
 * follow that path into the tree under treeKey. The public add and remove write to any tree
 * through the prefixTrees bean. Keys are split into words before they are stored or removed, and
 * removed values go to processRemoved for subclasses to handle.
 */
package jetbrains.charisma.parser.filter

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.parser.runtime.lexer.CharIterable
import jetbrains.mps.parser.runtime.lexer.Tokenizer
import jetbrains.mps.parser.runtime.lexer.Word
import jetbrains.mps.parser.runtime.lexer.WordsIterable
import jetbrains.mps.parser.runtime.prefixTree.IPredicate
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IPrefixTrees

open class PrefixTreeInstaller<T : Any?, V : Any?> {
    /**
     * This is the tree that install and the protected add fill; the public add and remove take
     * their own tree key.
     */
    protected var treeKey: String

    constructor(treeKey: String) {
        this.treeKey = treeKey
    }

    protected open val prefixTrees: IPrefixTrees
        /**
         * Fetched from the service locator on every access, not cached.
         */
        protected get() = ServiceLocator.getBean("prefixTrees") as IPrefixTrees

    open fun getName(): String = javaClass.name

    fun install(initialValues: Iterable<T>) {
        for (t in initialValues) {
            add(t)
        }
    }

    /* entity -> (key, offset) pairs */
    protected open fun getKey(entity: T): Iterable<Pair<String, Int>> {
        // Any subclass that uses install or the protected add must override this, since the
        // default throws.
        throw UnsupportedOperationException()
    }

    protected open fun createFieldValue(key: Pair<String, Int>, entity: T): V? {
        // Only the offset of the pair is passed on, so a subclass can override either overload.
        return createFieldValue(entity, key.second)
    }

    protected open fun createFieldValue(entity: T, matchingStart: Int): V? {
        throw UnsupportedOperationException()
    }

    protected open fun add(entity: T) {
        val keyPairs = getKey(entity)
        for (key in keyPairs) {
            val value = createFieldValue(key, entity)
            // A null value skips only that key, so createFieldValue can turn down an entity for
            // some keys and keep others.
            if (value != null) {
                add(treeKey, key.first, value)
            }
        }
    }

    fun add(treeKey: String, key: String?, value: V) {
        // Null, empty and taboo keys return before any write, so the tree is never touched for
        // them.
        if (key == null || key.length == 0 || isTabooWord(key)) {
            return
        }
        // The cast is unchecked and assumes the tree under treeKey holds values of type V.
        prefixTrees.write(treeKey, _FunctionTypes._void_P1_E0<PrefixCollection<Any, *>> { collection ->
            add(
                collection as PrefixCollection<V, *>,
                key,
                value
            )
        })
    }

    fun remove(treeKey: String, oldKey: String?, predicate: IPredicate<V>?) {
        if (oldKey == null || oldKey.length == 0 || isTabooWord(oldKey)) {
            return
        }
        prefixTrees.write(treeKey, _FunctionTypes._void_P1_E0<PrefixCollection<Any, *>> { collection ->
            remove(
                collection as PrefixCollection<V, *>,
                oldKey,
                predicate
            )
        })
    }

    /**
     * Override to keep chosen keys out of the tree; the default accepts every key.
     */
    protected open fun isTabooWord(key: String?): Boolean {
        return false
    }

    protected open fun processRemoved(values: Iterable<V>?) {}
    private fun add(collection: PrefixCollection<V, *>?, key: String, value: V) {
        // add and remove tokenize with the same flags, so a key given to remove maps to the same
        // character sequence it was stored under.
        val words = Tokenizer.toWords(key, true, false)
        val sKey: CharIterable = WordsIterable(words, 0, words.size - 1)
        collection!!.addValue(sKey, value)
    }

    private fun remove(collection: PrefixCollection<V, *>?, key: String, predicate: IPredicate<V>?) {
        val words = Tokenizer.toWords(key, true, false)
        val sKey: CharIterable = WordsIterable(words, 0, words.size - 1)
        // Values under this key that match the predicate are taken out of the collection and
        // passed to processRemoved.
        processRemoved(collection!!.removeValues(sKey, predicate))
    }

    companion object {
        /**
         * Returns the suffixes of [s] that start at the first word or at a token,
         * each paired with its start offset shifted by [baseOffset].
         */
        fun splitWords(s: String?, baseOffset: Int): Iterable<Pair<String, Int>> {
            // Example: if the words are A, B, C and only C is a TOKEN, the result holds the suffix
            // from A at baseOffset plus A's start offset and the suffix from C at baseOffset plus
            // C's start offset. B is left out.
            val res = ArrayList<Pair<String, Int>>()
            val words = Tokenizer.toWords(s, false, false)
            val size = words.size
            for (i in 0 until size) {
                val word = words[i]
                if (word.type == Word.Type.TOKEN || i == 0) {
                    val suffix: String = Word.toString(words, i)
                    res.add(Pair(suffix, baseOffset + word.startOffset))
                }
            }
            return res
        }
    }
}
