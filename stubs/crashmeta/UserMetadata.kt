// Stand-in for a crash reporter's user metadata: the user id (marked once changed) and the store it is written to.
package crashmeta

import crashstore.MetaDataStore
import java.util.concurrent.atomic.AtomicMarkableReference

class UserMetadata(val metaDataStore: MetaDataStore) {
    val userId = AtomicMarkableReference<String?>(null, false)
}
