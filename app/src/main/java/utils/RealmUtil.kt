/*
 * Opens a Realm database from a fixed file name at schema version 2, with a migration object that
 * upgrades files written under older schema versions.
 */
package utils

import cn.rongcloud.rce.emergencyaddress.utils.SchemaMigration
import io.realm.Realm
import io.realm.RealmConfiguration

class RealmUtil {
    companion object {

        fun getRealm(): Realm {
            val config = RealmConfiguration.Builder().name("myrealm1.realm")
                    .schemaVersion(2)
                    .migration(SchemaMigration.getInstance())
                    .build()
            // Each call returns a separate Realm instance that the caller must close when done.
            return Realm.getInstance(config)
        }
    }
}
