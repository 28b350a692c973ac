/*
 * Wraps a PowerPoint connector shape as a document element, with an optional shape tree that stays
 * null until setSpTree is called.
 */
package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.format.pptx.ConnectorShape;
import net.evsavo.format.pptx.SpTreeWrapper;

public class ElementPptxConnectorShape extends net.evsavo.document.element.Element {

	private ConnectorShape shape;
	private SpTreeWrapper spTree;

	public ElementPptxConnectorShape(ConnectorShape shape) {
		super();
		this.shape = shape;
	}

	/**
	 * The copy shares the same shape and shape-tree objects with this element instead of copying
	 * them.
	 */
	@Override public Element duplicate(int copyProps, int copyBody) {
		ElementPptxConnectorShape ret = new ElementPptxConnectorShape(shape);
		ret.spTree = spTree;
		return ret;
	}

	@Override
	public int getType() {
		return 64;
	}

	public ConnectorShape getShape() {
		return shape;
	}

	public void setShape(ConnectorShape shapeObject) {
		shape = shapeObject;
	}

	public void setSpTree(SpTreeWrapper _spTree) {
		this.spTree = _spTree;
	}

	public SpTreeWrapper getSpTree() {
		return spTree;
	}
}
