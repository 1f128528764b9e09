/*
 * Lists the operating modes, each with a level used for precedence and a bit pattern, and maps
 * either value back to its mode. Levels run from Standalone at 0 to Outage at 6; getModeByLevel
 * and getMode return null for any value outside their tables.
 */
package jp.co.eldalio.uecs.core;

public enum ActionMode {
	Standalone( 0, 0x00060000 ),	// スタンドアロン
	Autonomy( 1, 0x00000000 ),		// 自律モード
	rcA( 2, 0x00010000 ),			// リモートコントロール・アポ―ズ
	WEB( 3, 0x00020000 ),			// WEB
	rcM( 4, 0x00030000 ),			// リモートコントロール・マニュアル
	Interlock( 5,0x00040000 ),		// インターロック
	Outage( 6, 0x00050000 );		// 停電中
	
	private int level;
	private int modeBits;
	
	ActionMode( int level, int bits ) {
		this.level = level;
		this.modeBits = bits;
	}
	
	public int getLevel() {
		return level;
	}
	
	public int getBits() {
		return modeBits;
	}
	
	public static ActionMode getModeByLevel( int level ) {
		switch( level ) {
		case 0:
			return Standalone;
		case 1:
			return Autonomy;
		case 2:
			return rcA;
		case 3:
			return WEB;
		case 4:
			return rcM;
		case 5:
			return Interlock;
		case 6:
			return Outage;
		default:
			return null;
		}
	}

	/**
	 * Matches the exact value only, so a pattern with any extra bit set, such as 0x00010001,
	 * returns null.
	 */
	public static ActionMode getMode( int modeBits ) {
		switch( modeBits ) {
		case 0x00000000: 
			return Autonomy;
		case 0x00010000: 
			return rcA;
		case 0x00020000: 
			return WEB;
		case 0x00030000: 
			return rcM;
		case 0x00040000:  
			return Interlock;
		case 0x00050000: 
			return Outage;
		case 0x00060000: 
			return Standalone;
		default:
			return null;
		}
	}

	/**
	 * Equal levels count as prior; for example Interlock (5) is prior to WEB (3) and to itself,
	 * but not to Outage (6). A null argument throws NullPointerException.
	 */
	public boolean isPrior( ActionMode mode ) {
		return getLevel() >= mode.getLevel();
	}
}
