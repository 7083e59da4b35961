// Stand-in for a crash reporter's custom-keys map; only its entry-length limit is made here.
package keys

class KeysMap(val maxEntryLength: Int)
