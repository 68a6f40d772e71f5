/*
 * Generates OrmLite's config file at a path relative to the working directory, printing that
 * directory so a wrong launch location shows up.
 */
package com.lanveria.unity.orm;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    public static void main(String[] args) throws IOException, SQLException {
        System.out.println("Working Directory = " + System.getProperty("user.dir"));
        writeConfigFile(new File("app/src/main/res/raw/ormlite_config.txt"));
        System.out.println("Working Directory = " + System.getProperty("user.dir"));
    }
}
