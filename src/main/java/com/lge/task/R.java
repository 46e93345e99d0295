package com.lge.task;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int phonecolor=0x7f050000;
    }
    public static final class drawable {
        public static final int task=0x7f020000;
    }
    public static final class string {
        public static final int add_and_edit_tasks=0x7f040002;
        public static final int read_tasks=0x7f040003;
        public static final int sp_tasks_NORMAL=0x7f040000;
        public static final int task_read_permission_description=0x7f040004;
        public static final int task_write_permission_description=0x7f040005;
        public static final int tasks_storage=0x7f040001;
    }
    public static final class xml {
        public static final int additions=0x7f030000;
        public static final int app_info=0x7f030001;
        public static final int app_tag=0x7f030002;
        public static final int token_sync=0x7f030003;
    }
}
