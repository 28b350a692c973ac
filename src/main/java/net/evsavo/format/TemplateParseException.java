package net.evsavo.format;

import net.evsavo.env.EvsavoException;

/**
 * Exceptions pertaining to the template processor.
 */
public class TemplateParseException extends EvsavoException {
	public static final int TYPE_CODE_1 = 1;


	public static final int TYPE_CODE_2 = 2;
	public static final int TYPE_CODE_3 = 3;
	public static final int TYPE_CODE_4 = 4;
    public static final int TYPE_CODE_5 = 5;

	/**
	 * Stays 0 unless a constructor sets it.
	 */
	private int type = 0;


	public TemplateParseException(int type) {
		// Only type 1 gets a built-in message; every other type gets an empty one.
		super(type == TYPE_CODE_1 ? "This is not a supported template format. Evsavo only supports DOCX, PPTX, & XLSX" : "");
		this.type = type;
	}

	public TemplateParseException(String message, Throwable cause, int type) {
		super(message, cause);
		this.type = type;
	}

	/**
	 * Creates a new exception of the given type.
	 *
	 * @param path template zip
	 */
	public TemplateParseException(int typ, String path, int num) {
		// Example: type 2 with path "a.docx" and num 7 gives "path:a.docx, element:7".
		super("path:" + path + ", element:" + num);
		this.type = typ;
	}

	/**
	 * Creates a new exception caused by a root throwable
	 *
	 * @param path template zip
	 */
	public TemplateParseException(Throwable cause, int typ, String path, int num) {
		super("path:" + path + ", element:" + num, cause);
		this.type = typ;
	}

	public TemplateParseException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
		return type;
	}


	@Override
	public String getMessage() {
		// Appends the type to every message, for example "path:a.docx, element:7; type=2".
		return super.getMessage() + "; type=" + type;
	}


	@Override
	public String toString() {
		return "TemplateParseException{" + super.toString() + "; type=" + type + '}';
	}
}
