package com.example.assistant;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_task_detail = 2131427357;
        public static int item_task = 2131427374;

        private layout() {
        }
    }

    public static final class id {
        public static int buttonCheckUpdate = 2131230818;
        public static int buttonSend = 2131230820;
        public static int editTextTask = 2131230893;
        public static int recyclerViewTasks = 2131231081;
        public static int textViewContext = 2131231172;
        public static int textViewGoal = 2131231173;
        public static int textViewResult = 2131231174;
        public static int textViewStatus = 2131231175;
        public static int textViewTime = 2131231176;

        private id() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034867;
        public static int purple_500 = 2131034868;
        public static int purple_700 = 2131034869;
        public static int status_cancelled = 2131034876;
        public static int status_done = 2131034877;
        public static int status_error = 2131034878;
        public static int status_processing = 2131034879;
        public static int status_queued = 2131034880;
        public static int teal_200 = 2131034887;
        public static int teal_700 = 2131034888;
        public static int white = 2131034891;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class style {
        public static int Base_Theme_Assistant = 2131755097;
        public static int Theme_MyApplication = 2131755634;

        private style() {
        }
    }
}
