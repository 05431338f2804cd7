package de.brilaro.html;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.core.graphics.RectF;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.xml.serializer.reflection.XMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The HTMLEngine is responsible for layouting arbitrary HTML trees. To avoid crashes due to
 * loading errors, the incoming input must be well-formed XML. If so, the engine computes a second
 * tree, which holds the necessary layouting information. After the layouting has been finished,
 * it is able to paint onto some canvas.
 *
 */
public class HTMLEngine implements BlockElement.LayoutContext{
	private BlockElement mRenderTree;
	private RectF mCanvasRect = new RectF();
	private boolean mUseAntiAlias = true;
	private IGraphics mGraphics;

	/**
	 * The user should provide the graphics client, which brings the platform and version
	 * specific adaptions for text rendering.
	 * 
	 * @param graphics
	 */
	public HTMLEngine(IGraphics graphics) {
		mGraphics = graphics;
		// scale factor applied when converting points to pixels
		mPTTO10MMScale = 3.527778f;
	}

	/**
	 * Returns the serialized render in XML format.
	 */
	public String serializeRenderTree() {
		try {
			// If no render tree has been built, this throws, the catch below takes it, and the
			// method returns an empty string.
			Element el = mRenderTree.mElement;

			return XML.asString(new XMLDocument(el.getOwnerDocument()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
    
	@Override
	public IGraphics getGraphics() {
		return mGraphics;
	}

	public BlockElement getRenderTree(){
		return mRenderTree;
	}
	
    private float mPTTO10MMScale;

    public void setUseAntiAlias(boolean antiAlias){
    	this.mUseAntiAlias = antiAlias;
    }
    
	public void buildRenderTree(Document dom) {
		// The old tree is cleared first, so a parse that throws or is interrupted leaves no tree
		// from the previous document.
		mRenderTree = null;
		
		Element body = XMLHelper.getFirstImmediateChild(
				dom.getDocumentElement(), "body");

		RenderStyle root = new RenderStyle(mGraphics);
		root.setAntiAlias(mUseAntiAlias);
		root.parse(body);
		// Interrupt checks let a caller cancel with Thread.interrupt. isInterrupted leaves the
		// flag set.
		if(Thread.currentThread().isInterrupted())
			throw new InterruptedRuntimeException();
		
		/*
		 * early solution, find only paragraphs
		 */
		ArrayList<Pair<Element, RenderStyle>> paragraphs = new ArrayList<Pair<Element, RenderStyle>>();
		findParagraphs(body,paragraphs, root);
		
		ArrayList<FormatableElement> inlineElements = new ArrayList<FormatableElement>();
		BlockElement.InlineTextFactory factory = new BlockElement.InlineTextFactory();
		for(Pair<Element, RenderStyle> el :paragraphs){
			BlockElement block = factory.createBlockFromTag(this, el.getFirst(), el.getSecond());
			inlineElements.add(block);
		}
		
		mRenderTree = new BlockElement(dom.getDocumentElement(), inlineElements,
				root);
	}
	
	
	private void findParagraphs(Element element,List<Pair<Element, RenderStyle>> paragraphs, RenderStyle parent) {
		RenderStyle style = new RenderStyle(mGraphics);
		style.inherit(parent);
		style.parse(element);

		NodeList nl = element.getChildNodes();
		for (int i = 0, length = nl.getLength(); i < length; i++) {
			if(Thread.currentThread().isInterrupted())
				throw new InterruptedRuntimeException();
			
			Node item = nl.item(i);
			if (item.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element el = (Element) item;
			// Recursion stops at a p tag, matched in any letter case. Its descendants are not
			// searched, and it is paired with its parent's style, not its own.
			if (el.getNodeName().toLowerCase().equals("p")) {
				paragraphs.add(new Pair<Element, RenderStyle>(el, style));
			}else{
				findParagraphs((Element)item, paragraphs, style);
			}
		}
	}

	public float ptToPx(float pt){
		
		// Example: 10 pt * 3.527778 = 35.27778.
		return pt * mPTTO10MMScale;
	}
	
	

	/**
	 * buildRenderTree must have run first. measure has to precede layout so that layout sees the
	 * computed sizes.
	 */
	public void layoutRenderTree(float width, float height) {
		mCanvasRect.set(0, 0, width, height);
		mRenderTree.measure(this);
		mRenderTree.layout(mCanvasRect);
	}

	public RectF getBounds(){
		return new RectF(mRenderTree.getBounds());
	}
	
	public void paintRenderTree(ICanvas canvas) {
		if (mRenderTree != null) {
			mRenderTree.draw(canvas);
		}

	}

	@Override
	public RectF getCanvasRect() {
		return mCanvasRect;
	}

	@Override
	public float convert(float value, Unit from, Unit to) {
		// Only POINT to PIXEL is converted and PERCENT to PIXEL throws. Every other pair returns
		// the value unchanged.
		switch (from) {
		case POINT:
			switch (to) {
			case PIXEL:
				return ptToPx(value);
			default:
				return value;
			}
		case PERCENT:
			switch (to) {
			case PIXEL:
				throw new NotYetImplementedException();
			default:
				return value;
			}
		default:
			break;
		}
		return value;
	}



}
