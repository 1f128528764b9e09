/*
 * Represents a CCM ID as its full code string. When the code ends in a dot and three characters,
 * it also splits the code into an info name, a node type and a major division taken from the node
 * type's first letter. Both constructors keep the code between 3 and 19 characters and throw
 * NodeRuntimeException otherwise, and equality and hash code use only the full code.
 */
package jp.co.eldalio.uecs.core;

/**
 * CCM ID.
 * <PRE>
 * ・"&lt;InfoName&gt;"： 不定長の日本語を含むID表記
 * ・"&lt;InfoName&gt;.&lt;NodeType&gt;"： 日本語を含むID表記 + 3桁ノードタイプ
 * </PRE>
 */
public final class CcmID {

	public enum MajorDivision {
		Actuator( "a" ), Controller( "c" ), Measure( "m" ), Unknown( "x" );

		private String codeStr;

		private MajorDivision( String code ) {
			this.codeStr = code;
		}

		public char getCode() {
			return codeStr.charAt( 0 );
		}

		public String toString() {
			return codeStr;
		}
		
		/**
		 * Any letter other than lower-case a, c or m, including 'x' and upper case, maps to
		 * Unknown rather than failing.
		 */
		static public MajorDivision toEnum( char code ) {
			switch ( code ) {
			case 'a': 
				return Actuator;
			case 'c': 
				return Controller;
			case 'm': 
				return Measure;
			default: 
				return Unknown;
			}
		}
	};

	private MajorDivision category;
	private String nodeType;
	private String infoName;
	private String code;

	/**
	 * Leaves every field null.
	 */
	protected CcmID() {
	}

	/**
	 * ノードタイプを含むCCM IDを作成する.
	 * @param code ノードIDを含む CCM ID.<p>未対応のNodeTypeも登録出来る。
	 */
	public CcmID( String code ) {
		if ( code == null || code.length() < 3 || code.length() > 19 ) {
			throw new NodeRuntimeException( "ID length violation. code=" + code );
		}
		
		this.code = code;
		// 末尾から4文字目が'.'なら InfoNameとNodeTypeに分割
		if ( code.length() > 4 && code.charAt( code.length() - 4 ) == '.' ) {
			// Example: "abc.mXY" has '.' four from the end, giving infoName "abc", nodeType "mXY"
			// and category Measure; a code without that dot keeps the whole code as infoName, with
			// null node type and category. The length > 4 test keeps the info name non-empty.
			int sep = code.length() - 4;
			infoName = code.substring( 0, sep );
			category = MajorDivision.toEnum( code.charAt( sep + 1 ) );
			nodeType = code.substring( sep + 1 );
		}
		else {
			infoName = code;
			category = null;
			nodeType = null;
		}
	}

	/**
	 * ノードタイプを含むCCM IDを作成する.
	 * @param infoName InfoName
	 * @param nodeType 未対応のNodeTypeでも登録出来る。nullや未入力も許容する。
	 */
	public CcmID( String infoName, String nodeType ) {
		if ( infoName == null || infoName.length() == 0 ) {
			throw new NodeRuntimeException( "illegal InfoName=" + infoName );
		}
		this.infoName = infoName;

		if ( nodeType == null || nodeType.length() <= 0 ) {
			if ( nodeType != null && nodeType.length() > 0 ) {
				code = this.infoName + "." + nodeType;
			} else {
				// NodeTypeを指定しない場合はInfoNameをそのままコードとする
				code = this.infoName;
			}
		}
		else {
			// A non-empty node type must be exactly three characters; infoName "abc" with nodeType
			// "mXY" gives code "abc.mXY" and category Measure.
			if ( nodeType.length() != 3 ) {
				throw new NodeRuntimeException( "illegal NodeType=" + nodeType );
			}
			category = MajorDivision.toEnum( nodeType.charAt( 0 ) );	
			this.nodeType = nodeType;
			code = this.infoName + "." + nodeType;
		}
		
		// The joined code gets the same 3 to 19 limit as the single-string constructor, so info
		// name "a" with no node type is rejected.
		if ( code == null || code.length() < 3 || code.length() > 19 ) {
			throw new NodeRuntimeException( "ID length violation. code=" + code );
		}

	}

	/**
	 * InfoNameを取得する.
	 */
	public String getInfoName() {
		return infoName;
	}

	/**
	 * CCM ID の分類を取得する.
	 */
	public MajorDivision getMajorDivision() {
		return category;
	}

	/**
	 * NodeType を取得する.
	 */
	public String getNodeType() {
		return nodeType;
	}

	/**
	 * CCM IDの文字列表記を取得する.
	 */
	public String getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		return code;
	}

	@Override
	public int hashCode() {
		// Matches equals, which also compares only code.
		return code.hashCode();
	}
	
	@Override
	public boolean equals( Object o ) {
		if ( super.equals( o ) ) {
			return true;
		}
		if ( o instanceof CcmID ) {
			return code.equals( ( (CcmID)o ).code );
		}
		return false;
	}
}
