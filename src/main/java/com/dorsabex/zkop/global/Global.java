package com.dorsabex.zkop.global;

public class Global {
	// 控制指令
	public static final int CODE_UPDATE = 0x0001;// 升级
	public static final int CODE_INSTALL = 0x0002;// 安装
	public static final int CODE_SLIP = 0x0003;// 翻屏
	public static final int CODE_START = 0x0004;// 启动
	public static final int CODE_UNINSTALL = 0x0005;// 卸载
	public static final int CODE_FIND = 0x0006;// 查找
	public static final int CODE_OTHER = 0x0007;// 其他
	public static final int CODE_ICON = 0x0008;// 图标
	public static final int CODE_RESTART = 0x0009;// 重启
	public static final int CODE_SCREENSHOT = 0x000A;// 截图
	public static final int CODE_COPYFILE = 0x000B;// 拷贝文件

	// 受客控制指令
	public static final int MESSAGE_TYPE_A = 0x0041;// 连接
	public static final int MESSAGE_TYPE_R = 0x0052;// 应用重启

	// 执行cmd指令后的结果
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAILED = "Failure";
	public static final String RESULT_EXIST = "Exist";
	public static final String RESULT_NOTEXIST = "NotExist";
	public static final String RESULT_NOTFILE = "NotFile";
	public static final String RESULT_CMDERROR = "CMDError";
	public static final String RESULT_SOURCE_OTHER = "source.other";

	// 执行cmd指令

	public static final String FIND_CMD = "pm list packages";
	public static final String INSTALL_CMD = "pm install  ";
	public static final String UPDATE_CMD = "sleep 2&&pm install -r /mnt/shared/UserData/Gadget/tt_update.apk&&am startservice -a cmdService";
	public static final String START_CMD = "am start -n ";
	public static final String UNINSTALL_CMD = "pm uninstall ";
	public static final String RESTART_CMD = "sleep 3&&am startservice -a cmdService";
	public static final String SCREENSHOT_CMD = "screencap /sdcard/screen.png";
	

	// 目录变量

	public static final String SCREENSHOT_FILE = "/sdcard/screen.png";
	public static final String INSTALL_DIR = "/mnt/shared/UserData/Gadget";
	public static final String ICON_DIR = "/mnt/shared/UserData/Gadget";
	public static final String SDCARD_DIR = "/mnt/shared/UserData/Gadget";
	public static final String TIANTIAN_DIR = "/mnt/shared/TianTian";

	// 统计变量
	public static final String FUN_ID_CLICK = "1000";
	public static final String FUN_ID_GOOGLEPLAY_CLICK = "100";
	public static final String ID_APP = "15";
	public static final String ID_SYSTEM = "14";
	public static final String FUN_ID_START = "34";
	public static final String FUN_ID_CLOSE = "1005";
	public static final String FUN_ID_INSTALL = "341";
	public static final String FUN_ID_UNINSTALL = "1002";
	// 主机相关

	public static final String HOSTVERSION = "ttvmd.host.version";
	public static final String HOSTMAC = "ttvmd.host.mac";
	public static final String HOSTGRAPHMODE = "ttVM.vbox_graph_mode";
	public static final String HOSTRYID = "ttvmd.host.RYID";
	// 默认注入APPID
	public static final String REYUNAPPID = "YOUR_REYUN_APP_ID";

	// 热云注入目的地址与默认的替身空.db

	public static final String REYUNFILE1 = "/mnt/shared/TianTian/ReYun1.db";
	public static final String REYUNFILE2 = "/mnt/shared/TianTian/ReYun2.db";
	public static final String REYUNAPPSTART = "/receive/market/app/startup";
	public static final String REYUNAPPTIME = "/receive/market/app/timeline";
	public static final String REYUNEVENT = "/receive/market/event";
	public static final String REYUNURL = "http://log.reyun.com";
}
