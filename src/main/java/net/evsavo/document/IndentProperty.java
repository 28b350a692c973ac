package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.Element;

/** Class representing indentation. Immutable. */
public final class IndentProperty implements Serializable
{
	/** Immutable default indent of zero for left and right. */
	public static final IndentProperty ZERO = new IndentProperty(0, 0, null, null);

	/** Indent from left. */
	private final Integer left;

	/** Indent from right. */
	private final Integer right;

	/** Indent of first line from left indent (takes precedence over hanging). */
	private final Integer firstLine;

	/** Negative indent for first line from left indent. */
	private final Integer hanging;

	/** Copy constructor. */
	private IndentProperty(IndentProperty src)
	{
		left = src.left;
		right = src.right;
		firstLine = src.firstLine;
		hanging = src.hanging;
	}

	/** Constructor.. */
	public IndentProperty(Integer left, Integer right, Integer firstLine, Integer hanging)
	{
		this.left = left;
		this.right = right;
		this.firstLine = firstLine;
		this.hanging = hanging;
	}

	/** Apply overrides. Any non-null value overrides the set value. */
	public IndentProperty withOverrides(Integer left, Integer right, Integer firstLine, Integer hanging)
	{
		// A null argument keeps the current value, so this cannot clear a field; it always returns
		// a new instance.
		return new IndentProperty(	left!=null ? left : this.left,
														right!=null ? right : this.right,
														firstLine!=null ? firstLine : this.firstLine,
														hanging!=null ? hanging : this.hanging);
	}

	/** Get the indent of the first line, from left plus firstLine or left minus hanging. */
	public int getEffectiveFirstLine()
	{
		// firstLine wins over hanging when both are set, e.g. left 720 with hanging 360 gives 360.
		// A null left counts as 0.
		int left = this.left != null ? this.left : 0;
		if (firstLine!=null)
			return left + firstLine;
		if (hanging!=null)
			return left - hanging;
		return left;
	}

	/** Get left indent value. Can be null. */
	public Integer getLeft()						{ return left; }
	/** Get right indent value. Can be null. */
	public Integer getRight()						{ return right; }
	/** Get first line indent value. Can be null. */
	public Integer getFirstLine()				{ return firstLine; }
	/** Get hanging indent value. Can be null. */
	public Integer getHanging()					{ return hanging; }

	/** Check if this contains any indent value that is not null. */
	public boolean isSpecified()
	{
		return left!=null || right!=null || firstLine!=null || hanging!=null;
	}

	/** Check if every non-null value is zero. */
	public boolean isZero()
	{
		// Null counts as zero here, unlike isSpecified, which treats null as unset.
		return (left==null || left==0) &&
					(right==null || right==0) &&
					(firstLine==null || firstLine==0) &&
					(hanging==null || hanging==0);
	}

	/** Get the total amount of indent for the text - the total amount must include right indent. */
	public int getTotalIndent(boolean firstLine)
	{
		// Both left and right must be non-null or unboxing throws.
		return firstLine ? right + getEffectiveFirstLine() : right + left;
	}



	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		IndentProperty that = (IndentProperty) o;

		if (left != null ? !left.equals(that.left) : that.left != null) return false;
		if (right != null ? !right.equals(that.right) : that.right != null) return false;
		if (firstLine != null ? !firstLine.equals(that.firstLine) : that.firstLine != null) return false;
		if (hanging != null ? !hanging.equals(that.hanging) : that.hanging != null) return false;

		return true;
	}

	public int hashCode()
	{
		int result;
		result = (left != null ? left.hashCode() : 0);
		result = 31 * result + (right != null ? right.hashCode() : 0);
		result = 31 * result + (firstLine != null ? firstLine.hashCode() : 0);
		result = 31 * result + (hanging != null ? hanging.hashCode() : 0);
		return result;
	}

	public String toString()
	{
		return "Indent{" +
				"left=" + left +
				", right=" + right +
				", firstLine=" + firstLine +
				", hanging=" + hanging +
				'}';
	}

	/** Get a new IndentProperty with all values scaled by the given scale factor. */
	public IndentProperty scale(double pct)
	{
		// Nulls stay null so an unset value is not turned into a zero.
		return new IndentProperty(left==null ? null : Element.scaleWidth(left, pct),
															right==null ? null : Element.scaleWidth(right, pct),
															firstLine==null ? null : Element.scaleWidth(firstLine, pct),
															hanging==null ? null : Element.scaleWidth(hanging, pct));
	}
}
