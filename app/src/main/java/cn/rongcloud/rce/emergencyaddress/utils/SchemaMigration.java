/*
 * Upgrades a Realm schema step by step in one migrate call. Each block handles one old version and
 * then bumps the counter so the next block runs too. The single instance is built at class load.
 */
package cn.rongcloud.rce.emergencyaddress.utils;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

/**
 * 数据库变量变更时用于将原数据保留的数据迁移到新DB中
 */
public class SchemaMigration implements RealmMigration {

    private static SchemaMigration instance = null;

    static {
        instance = new SchemaMigration();
    }

    public static SchemaMigration getInstance() {
        return instance;
    }

    private SchemaMigration() {
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Version 1 needs no schema change, so it is advanced to 2 and falls into the next block.
        // A database at version 1 therefore gets both tables created.
        if (oldVersion == 1) {
            oldVersion++;
        }
        // Creates the organization and contact tables with int primary keys orgId and id.
        if (oldVersion == 2) {
            // 组织机构
            schema.create("t_org_ice")
                    .addField("orgId", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("parentId", int.class)
                    .addField("version", int.class)
                    .addField("sort", int.class);

            // 联系人表
            schema.create("t_contact_ice")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("workNum", String.class)
                    .addField("name", String.class)
                    .addField("telA", String.class)
                    .addField("telB", String.class)
                    .addField("phoneA", String.class)
                    .addField("phoneB", String.class)
                    .addField("position", String.class)
                    .addField("remark", String.class)
                    .addField("version", int.class)
                    .addField("orgId", int.class)
                    .addField("sort", int.class);
            // Leaves oldVersion at 3. From version 3 upward, no step runs.
            oldVersion++;
        }
    }
}
