package com.zalvatec.deltarune;

public final class R {
	private R(){}
	
	public static final class id {
		private id(){}
		public static int demogl = 2131230804;
		public static int password = 2131230848;
	    public static int password_view = 2131230849;
	    public static int username = 2131230913;
	    public static int username_view = 2131230914;
	}
	public static final class layout {
		private layout(){}
		public static int main = 2131427357;
	    public static int userpasslayout = 2131427377;
	}
	public static final class drawable {
		private drawable() {}
		public static int adaptive_bg = 2131165263;
	    public static int adaptive_icon = 2131165264;
	    public static int banner = 2131165265;
	    public static int icon = 2131165274;
	}
	public static final class string {
		private string() {}
		public static int app_name = 2131558429;
	    public static int app_id = 2131558428;
	    public static int xperiaplayoptimized_content = 2131558432;
	}
}
