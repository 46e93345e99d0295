/*
 * Declares the permission name strings for reading and writing the tasks database.
 */
package com.lge.task;

public final class Manifest {
    public static final class permission {
        public static final String DB_READ = "com.lge.task.database.TasksProvider.permission.DB_READ";
        public static final String DB_WRITE = "com.lge.task.database.TasksProvider.permission.DB_WRITE";
    }
}
