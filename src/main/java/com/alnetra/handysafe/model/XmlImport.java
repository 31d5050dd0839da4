/*
 * Loads templates and items into the Model from app raw resources: a binary block of graphical
 * card records, XML card templates, and an XML tree of folders and cards.
 * RegisterAsGraphicalTemplatesL creates the virtual template folder; the other template paths set
 * the same parent id on their cards but do not create the folder. Each template card takes the
 * first free virtual id from GenerateVirtualItemIdL. SaveL instead walks Folder and Card elements
 * recursively, saving each item before its children so they can point at its new id. Layout,
 * reference, font, colour scheme and alignment attributes accept keywords that map to model
 * constants, or a plain decimal number. XmlUtils holds shared attribute, child and parsing
 * helpers, and XmlDefinitions keeps one parsed definitions root for foreground and background
 * lookups that fall back to id 1.
 */
package com.alnetra.handysafe.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.alnetra.handysafe.R;
import com.alnetra.handysafe.ui.IconsMap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlImport
	{
	/**
	 * Element names, compared with getNodeName() exactly, so case and spelling in the XML must
	 * match.
	 */
	private static final String KCardNode = "Card";
	private static final String KNameNode = "Name";
	private static final String KFieldNode = "Field";
	private static final String KFolderNode = "Folder";
	private static final String KNoteNode = "Note";
	private static final String KImageNode = "Image";
	private static final String KColorNode = "Color";
	private static final String KExtentNode = "Extent";
	private static final String KFontNode = "Font";

	/**
	 * Attribute names, read with getAttribute, which yields an empty string when the attribute is
	 * absent; the readers here treat that empty string as "use the default".
	 */
	private static final String KNameAttr = "name";
	private static final String KTypeAttr = "type";
	private static final String KIdAttr = "id";
	private static final String KOrderAttr = "order";
	private static final String KIconAttr = "icon";
	private static final String KSrcAttr = "src";
	private static final String KSchemeAttr = "scheme";
	private static final String KFrgAttr = "frg";
	private static final String KBkgAttr = "bkg";

	private static final String KForegroundDefNode = "ForegroundDef";
	private static final String KBackgroundDefNode = "BackgroundDef";
	private static final String KForegroundNode = "Foreground";
	private static final String KBackgroundNode = "Background";
	private static final String KLayoutAttr = "layout";
	private static final String KNoMirrorLayoutAttr = "no-mirror-layout";
	private static final String KXAttr = "x";
	private static final String KYAttr = "y";
	private static final String KRefXAttr = "refx";
	private static final String KRefYAttr = "refy";
	
	/**
	 * On a child of a graphical field node, obj picks whether the child edits the prompt or the
	 * value text attributes; any other value is rejected as corrupt.
	 */
	private static final String KObjAttr = "obj"; 
	private static final String KPromptObj = "prompt"; 
	private static final String KValueObj = "value"; 
	
	private static final String KClrSchemeAttr = "clrscheme";
	private static final String KFaceAttr = "face";
	private static final String KMaxwidthAttr = "maxwidth";
	private static final String KMaxlinesAttr = "maxlines";
	private static final String KAlignAttr = "align";
	private static final String KFlagsAttr = "flags";
	
	private static final String KLeftAlign = "left";
	private static final String KCenterAlign = "center";
	private static final String KRightAlign = "right";
	
	private static final String KFixedWidthFlag = "fixwidth";

	/**
	 * Font face keywords for a Font element's face attribute; these spellings are the exact
	 * strings the XML must carry.
	 */
	private static final String KNormalFont = "normal";
	private static final String KEmphisizedFont = "emphisized";
	private static final String KTitleFont = "title";
	private static final String KDenceFont = "dence";
	
	/**
	 * Colour scheme keywords, used both by a Font element's clrscheme attribute and by a Color
	 * element's scheme attribute in the definitions file; here the spelling is "emphasized",
	 * unlike the font keyword.
	 */
	private static final String KNormalScheme = "normal";
	private static final String KEmphisizedScheme = "emphasized";
	private static final String KDimmedScheme = "dimmed";
	private static final String KHighlightedScheme = "highlighted";
	
	/**
	 * Layout keywords are four characters: h or v, then v or p, then l or r, then a digit from 0
	 * to 5, giving 48 keywords that ReadLayoutAttribute maps one to one.
	 */
	private static final String KHorValueTop0Layout = "hvl0";
	private static final String KVerValueLeft0Layout = "vvl0";
	private static final String KHorPromptTop0Layout = "hpl0";
	private static final String KVerPromptLeft0Layout = "vpl0";
	private static final String KHorValueTop1Layout = "hvl1";
	private static final String KVerValueLeft1Layout = "vvl1";
	private static final String KHorPromptTop1Layout = "hpl1";
	private static final String KVerPromptLeft1Layout = "vpl1";

	private static final String KHorValueBottom0Layout = "hvr0";
	private static final String KVerValueRight0Layout = "vvr0";
	private static final String KHorPromptBottom0Layout = "hpr0";
	private static final String KVerPromptRight0Layout = "vpr0";
	private static final String KHorValueBottom1Layout = "hvr1";
	private static final String KVerValueRight1Layout = "vvr1";
	private static final String KHorPromptBottom1Layout = "hpr1";
	private static final String KVerPromptRight1Layout = "vpr1";

	private static final String KHorValueTop2Layout = "hvl2";
	private static final String KVerValueLeft2Layout = "vvl2";
	private static final String KHorPromptTop2Layout = "hpl2";
	private static final String KVerPromptLeft2Layout = "vpl2";
	private static final String KHorValueTop3Layout = "hvl3";
	private static final String KVerValueLeft3Layout = "vvl3";
	private static final String KHorPromptTop3Layout = "hpl3";
	private static final String KVerPromptLeft3Layout = "vpl3";

	private static final String KHorValueBottom2Layout = "hvr2";
	private static final String KVerValueRight2Layout = "vvr2";
	private static final String KHorPromptBottom2Layout = "hpr2";
	private static final String KVerPromptRight2Layout = "vpr2";
	private static final String KHorValueBottom3Layout = "hvr3";
	private static final String KVerValueRight3Layout = "vvr3";
	private static final String KHorPromptBottom3Layout = "hpr3";
	private static final String KVerPromptRight3Layout = "vpr3";

	private static final String KHorValueTop4Layout = "hvl4";
	private static final String KVerValueLeft4Layout = "vvl4";
	private static final String KHorPromptTop4Layout = "hpl4";
	private static final String KVerPromptLeft4Layout = "vpl4";
	private static final String KHorValueTop5Layout = "hvl5";
	private static final String KVerValueLeft5Layout = "vvl5";
	private static final String KHorPromptTop5Layout = "hpl5";
	private static final String KVerPromptLeft5Layout = "vpl5";

	private static final String KHorValueBottom4Layout = "hvr4";
	private static final String KVerValueRight4Layout = "vvr4";
	private static final String KHorPromptBottom4Layout = "hpr4";
	private static final String KVerPromptRight4Layout = "vpr4";
	private static final String KHorValueBottom5Layout = "hvr5";
	private static final String KVerValueRight5Layout = "vvr5";
	private static final String KHorPromptBottom5Layout = "hpr5";
	private static final String KVerPromptRight5Layout = "vpr5";

	/**
	 * Reference keywords for refx and refy; ReadReferenceAttribute treats the l and t forms as one
	 * choice, and the r and b forms as one choice, and lets the attribute decide the axis.
	 */
	private static final String KPrvLRef = "prvl"; 
	private static final String KPrvTRef = "prvt";
	private static final String KPrvRRef = "prvr";
	private static final String KPrvBRef = "prvb";
	private static final String KPrvMRef = "prvm";
	private static final String KOccLRef = "occl";
	private static final String KOccTRef = "occt";
	private static final String KOccRRef = "occr";
	private static final String KOccBRef = "occb";
	private static final String KAbsRef = "abs";
	
	
    /**
     * Holds only static members, so it is never instantiated.
     */
    private XmlImport()
	    {
	    }
	
	/**
	 * Creates the folder as a virtual item saved under id 103 first, so every card below can be
	 * parented to that id. Each card is then loaded from a length-prefixed record and given the
	 * first free virtual id.
	 */
	public static void RegisterAsGraphicalTemplatesL(Model aModel, Context aCtx) throws IOException
	    {
		MItem folder = aModel.NewItemL(TRecordFormat.EFormatFolder | TRecordFormat.EFlagVirtual);
		folder.SetParentId(0);
		folder.SetNameL("Xml templates");
		folder.SaveAsL(aModel, ModelDef.KSyncUidStandardTemplateFolder);

		// The whole resource is buffered first; TReader2 then walks it as an int count followed by
		// that many records, each an int length and then that many bytes.
		TReader2 reader = new TReader2(readFile(aCtx));
		
		int count = reader.nextInt();
		for (int i = 0; i < count; i++)
		    {
			MItem card = aModel.NewItemL(TRecordFormat.EFormatGraphicalCard | TRecordFormat.EFlagVirtual);
			int len = reader.nextInt();
			byte[] buf = reader.nextNbytes(len);
			card.LoadFromBufferL(buf);
			// The parent is assigned after LoadFromBufferL, so it is the last value set before
			// saving, whatever the record held.
			card.SetParentId(ModelDef.KSyncUidStandardTemplateFolder);
			// GenerateVirtualItemIdL rescans from 256 on each call, so each card takes the lowest
			// id still free at that moment.
			card.SaveAsL(aModel, GenerateVirtualItemIdL(aModel));
		    }
	    }
	
	/**
	 * Reads the graphicaltemplates raw resource one byte at a time into an array that doubles when
	 * full, then returns a copy trimmed to the bytes read. For a 20000-byte resource the array
	 * grows once, from 16384 to 32768, and the result has 20000 bytes; an empty resource gives a
	 * zero-length array.
	 */
	private static byte[] readFile(Context aCtx) throws IOException
        {
        int bufferSize = 16384;
        byte[] buf = new byte[bufferSize];
        BufferedInputStream ins = new BufferedInputStream(aCtx.getResources().openRawResource(R.raw.graphicaltemplates), bufferSize);
        int i = 0;
        int ch = ins.read();
        while (ch != -1)
            {
            buf[i++] = (byte)ch;
            // Growing as soon as the array fills, before the next read, keeps buf[i++] inside
            // bounds.
            if (i == buf.length)
                {
                byte[] buf2 = new byte[buf.length * 2];
                System.arraycopy(buf, 0, buf2, 0, buf.length);
                buf = buf2;
                }
            ch = ins.read();
            }
        byte[] buf2 = new byte[i];
        System.arraycopy(buf, 0, buf2, 0, i);
        ins.close();
        return buf2;
        }

    /**
     * Builds one graphical card template from an XML card node instead of a binary record, placing
     * it in the template folder under the next free virtual id.
     */
    private static void RegisterGraphicalTemplateL(
            Model aModel, Node child) throws IOException
        {
            {
            MItem item = aModel.NewItemL(TRecordFormat.EFormatGraphicalCard | TRecordFormat.EFlagVirtual);
            ProcessAsGraphicalCardL((MGraphicalCard) item, child);
            item.SetParentId(ModelDef.KSyncUidStandardTemplateFolder);
            item.SaveAsL(aModel, GenerateVirtualItemIdL(aModel));
            }  
        }
	
	/**
	 * Returns the lowest id from 256 to 65535 that VirtualItemExistsL reports as unused, so ids
	 * below 256 are never handed out here. If 256 and 257 are taken, the result is 258; when the
	 * whole range is taken it throws IllegalArgumentException.
	 */
	private static int GenerateVirtualItemIdL(Model aModel)
	    {
		for (int i = 256; i <= 0xFFFF; i++)
		    {
			if (!aModel.VirtualItemExistsL(i))
				return i;
		    }
		throw new IllegalArgumentException("Can't genrate virtual item: overflow");
	    }

	/**
	 * Fills a graphical card from its XML node: icon and mirroring flag from attributes,
	 * foreground and background from optional child elements, then one field per Name, Note or
	 * Field child in document order, and finally the order hints collected from Field children.
	 */
	private static void ProcessAsGraphicalCardL(MGraphicalCard aCard, Node aNode) throws IOException
		{
		// Icon defaults to 9 when the attribute is absent or empty.
		int icon = XmlUtils.getIntAttribute(aNode, KIconAttr, 9);
		((MItem) aCard).SetIconId(icon);
		int relayoutInt = XmlUtils.getIntAttribute(aNode, KNoMirrorLayoutAttr, 0);
		boolean relayout = relayoutInt != 0;
		aCard.SetNoMirrorLayout(relayout);
		Node foregroundNode = XmlUtils.getChild(aNode, KForegroundNode); 
		if (foregroundNode != null)
			{
			// The default of 9 only applies when a Foreground element exists without src; with no
			// Foreground element the card keeps whatever NewItemL gave it.
			int foreground = XmlUtils.getIntAttribute(foregroundNode, KSrcAttr, 9);
			// A src of 0 is coerced to 1, as it is for the background below.
			if (foreground == 0)
				{
				foreground = 1;
				}
			aCard.SetForeground(foreground);		
			}
		Node backgroundNode = XmlUtils.getChild(aNode, KBackgroundNode); 
		if (backgroundNode != null)
			{
			int background = XmlUtils.getIntAttribute(backgroundNode, KSrcAttr, 1);
			if (background == 0)
				{
				background = 1;
				}
			aCard.SetBackground(background);		
			}
		// count includes every field added, Name and Note too, so count - 1 is the index of the
		// field just added.
		int count = 0;
		// Keyed by order in a TreeMap so the hints are applied in ascending order of target
		// position.
		TreeMap<Integer, Integer> orders = new TreeMap<Integer, Integer>();
		NodeList array = aNode.getChildNodes(); 
		int len = array.getLength();
		for (int i = 0; i < len; i++)
			{
			Node next = array.item(i);
			String nodeName = next.getNodeName();
			if (nodeName.equals(KNameNode))
				{
				// Name text is the trimmed last child, passed where Field passes its value, with
				// an empty second argument and a last argument of 1; Note below differs only in
				// passing 0.
				String name = next.getLastChild().getNodeValue().trim();
				MGraphicalField field = aCard.AddFieldL(TSafeFieldType.ESafeFieldText, "", name, 1);
				count++;
				if (FieldNodeHasGraphicMetadata(next))
					{
					ProcessAsGraphicalMetadataL(field.GraphicsL(), next);					
					}
				}
			else if (nodeName.equals(KNoteNode))
				{
				String name = next.getLastChild().getNodeValue().trim();
				MGraphicalField field = aCard.AddFieldL(TSafeFieldType.ESafeFieldText, "", name, 0);
				count++;
				if (FieldNodeHasGraphicMetadata(next))
					{
					ProcessAsGraphicalMetadataL(field.GraphicsL(), next);					
					}
				}
			else if (nodeName.equals(KFieldNode))
				{
				int type = XmlUtils.getIntAttribute(next, KTypeAttr, TSafeFieldType.ESafeFieldText);
				int order = XmlUtils.getIntAttribute(next, KOrderAttr, -1);
				String name = ((Element)next).getAttribute(KNameAttr);
				// A Field with no children gets an empty value; otherwise its last child is
				// trimmed.
				String value = next.getLastChild() == null ? "" : next.getLastChild().getNodeValue().trim();
				MGraphicalField field = aCard.AddFieldL(type, name, value, -1);
				count++;
				// An absent order reads as -1 and is not recorded; when two Field nodes claim the
				// same order, the first one wins.
				if (order != -1 && !orders.containsKey(order))
					{
					orders.put(order, count - 1);
					}
				if (FieldNodeHasGraphicMetadata(next))
					{
					ProcessAsGraphicalMetadataL(field.GraphicsL(), next);					
					}
				}
			else
				{
				//unknown tag				
				}
			}
		for (Map.Entry<Integer, Integer> item: orders.entrySet())
			{
			int order = item.getKey();
			// The range is checked against the count of all fields, Name and Note included, so
			// out-of-range hints are skipped without error.
			if (order < 0 || order >= count)
				{
				//silently drop that hint
				continue;
				}
			int rightPlace = item.getValue();
			// With Name, Note and one Field carrying order="0", orders is {0 -> 2} and count is 3,
			// so SetFieldOrder(2, 2) is called; order="5" on that card would have been dropped
			// above.
			aCard.SetFieldOrder(rightPlace, order + 2);
			}
		}
	
	/**
	 * Applies a field's position, layout and reference attributes, then applies each Extent or
	 * Font child to the prompt or value text attributes chosen by its obj attribute. An absent x
	 * or y is written as 0, while an absent layout or reference keeps the field's current value.
	 */
	private static void ProcessAsGraphicalMetadataL(MGraphicalMetadata aMeta, Node aNode) throws IOException
	    {
		int x = XmlUtils.getIntAttribute(aNode, KXAttr, 0);
		int y = XmlUtils.getIntAttribute(aNode, KYAttr, 0);
		aMeta.SetPosition(new Point(x, y));
		int layout = ReadLayoutAttribute(aNode, aMeta.LayoutId());
		aMeta.SetLayoutId(layout);
		int reference = ReadReferenceAttribute((Element)aNode, aMeta.Reference());
		aMeta.SetReference(reference);
		NodeList array = aNode.getChildNodes(); 
		int len = array.getLength();
		for (int i = 0; i < len; i++)
			{
			// Skips text and comment nodes between elements, which would otherwise fail the obj
			// check.
			if (array.item(i).getNodeType() != Node.ELEMENT_NODE)
				{
				continue;
				}
			Element next = (Element) array.item(i); 
			TTextAttributes tmp = TTextAttributes.sDefaultTextAttributes;
			// obj is checked before the tag name, so even an unrecognised element child throws
			// IOException unless obj is prompt or value.
			if (next.getAttribute(KObjAttr).equals(KPromptObj))
				{
				tmp = aMeta.PromptTextAttributes();
				}
			else if (next.getAttribute(KObjAttr).equals(KValueObj))
				{
				tmp = aMeta.ValueTextAttributes();
				}
			else
				{
				throw new IOException("Corrupt");
				}
			// Each child starts from the attributes currently stored, so an Extent and a Font for
			// the same obj both take effect, in document order.
			if (next.getNodeName().equals(KExtentNode))
				{
				tmp = ProcessExtentNodeL(next, tmp);
				}
			else if (next.getNodeName().equals(KFontNode))
				{
				tmp = ProcessFontNode(next, tmp);
				}
			else
				{
				//unknown tag
				continue;
				}
			// Writes back to the side chosen by obj; unrecognised tags never reach this point.
			if (next.getAttribute(KObjAttr).equals(KPromptObj))
				{
				aMeta.SetPromptTextAttributes(tmp);
				}
			else if (next.getAttribute(KObjAttr).equals(KValueObj))
				{
				aMeta.SetValueTextAttributes(tmp);
				}
			}
		}

	/**
	 * Keeps width, line count and flags from aBase and recomputes face and colour scheme; an
	 * absent face or clrscheme resets to the normal value rather than keeping aBase's.
	 */
	private static TTextAttributes ProcessFontNode(final Element aNode,
			TTextAttributes aBase)
		{
		TTextAttributes res = new TTextAttributes(
			aBase.iMaxWidth, 
			aBase.iMaxLineCount, 
			ReadFontAttribute(aNode), 
			ReadColorScheme(aNode), 
			aBase.iFlags);
		return res;
		}

	/**
	 * Maps the clrscheme keyword to a TColorScheme value, otherwise parses it as a decimal number,
	 * with absent meaning ENormalScheme. A word that is neither a keyword nor a number throws
	 * NumberFormatException.
	 */
	private static int ReadColorScheme(Element aNode)
		{
		String clrScheme = aNode.getAttribute(KClrSchemeAttr);
		int res;
		if (clrScheme.equals(KNormalScheme))
			{
			res = TColorScheme.ENormalScheme; 
			}
		else if (clrScheme.equals(KEmphisizedScheme))
			{
			res = TColorScheme.EEmphisizedScheme; 
			}
		else if (clrScheme.equals(KDimmedScheme))
			{
			res = TColorScheme.EDimmedScheme; 
			}
		else if (clrScheme.equals(KHighlightedScheme))
			{
			res = TColorScheme.EHighlightedScheme; 
			}
		else
			{
			res = XmlUtils.getIntAttribute(aNode, KClrSchemeAttr, TColorScheme.ENormalScheme);
			}
		return res;
		}

	/**
	 * Same pattern for face: a keyword maps to its TFont value, anything else is parsed as a
	 * decimal number, and absent means ENormalFont.
	 */
	private static int ReadFontAttribute(Element aNode)
		{
		String face = aNode.getAttribute(KFaceAttr);
		int res;
		if (face.equals(KNormalFont))
			{
			res = TFont.ENormalFont;
			}
		else if (face.equals(KEmphisizedFont))
			{
			res = TFont.EEmphisizedFont;
			}
		else if (face.equals(KTitleFont))
			{
			res = TFont.ETitleFont;
			}
		else if (face.equals(KDenceFont))
			{
			res = TFont.EDenceFont;
			}
		else
			{
			res = XmlUtils.getIntAttribute(aNode, KFaceAttr, TFont.ENormalFont);
			}
		return res;
		}

	/**
	 * Builds new attributes from the width, line count and flags in the Extent element while
	 * keeping font and colour scheme from aBase. The flags start from 0, so aBase's flags are not
	 * carried over; align="center" with flags="fixwidth" yields KFlagAlignCenter |
	 * KFlagFixedWidth. maxwidth defaults to 0 and maxlines to 1.
	 */
	private static TTextAttributes ProcessExtentNodeL(final Element aNode,
			TTextAttributes aBase)
		{
		// Alignment is read before flags, and ReadFlagsAttribute masks the alignment bits out of a
		// numeric value, so only align can set them.
		int flags = ReadAlignAttribute(0, aNode);
		flags = ReadFlagsAttribute(flags, aNode);

		TTextAttributes res = new TTextAttributes(
				XmlUtils.getIntAttribute(aNode, KMaxwidthAttr, 0), 
				XmlUtils.getIntAttribute(aNode, KMaxlinesAttr, 1), 
				aBase.iFont, 
				aBase.iColorScheme,
				flags);
		return res;
		}

	/**
	 * Accepts either the single keyword fixwidth or one decimal number; anything else, such as two
	 * keywords, throws NumberFormatException from parseInt. An absent attribute returns aFlags
	 * unchanged.
	 */
	private static int ReadFlagsAttribute(int aFlags, Element aNode)
		{
		String flags = aNode.getAttribute(KFlagsAttr);
		int res = aFlags;
		if (flags.length() != 0)
			{
			if (flags.equals(KFixedWidthFlag))
				{
				res |= TTextAttributes.KFlagFixedWidth;
				}
			else
				{
				// the two lowest bits hold the alignment and are not taken from here
				int val = Integer.parseInt(flags);
				res |= val & ~TTextAttributes.KFlagAlignMask;
				}
			}
		return res;
		}

	/**
	 * ORs into aFlags the flag for a left, center or right keyword, or a decimal value below
	 * KAlignCount; larger numbers are ignored. An absent align returns aFlags unchanged.
	 */
	private static int ReadAlignAttribute(int aFlags, Element aNode)
		{
		String align = aNode.getAttribute(KAlignAttr);
		int res = aFlags;
		if (align.length() != 0)
			{
			if (align.equals(KLeftAlign))
				{
				res |= TTextAttributes.KFlagAlignLeft;
				}
			else if (align.equals(KCenterAlign))
				{
				res |= TTextAttributes.KFlagAlignCenter;
				}
			else if (align.equals(KRightAlign))
				{
				res |= TTextAttributes.KFlagAlignRight;
				}
			else
				{
				int val = Integer.parseInt(align);
				if (val < TTextAttributes.KAlignCount)
					{
					res |= val;
					}
				}
			}
		return res;
		}

	// Low nibble holds the horizontal reference, high nibble the vertical one
	private static int ReadReferenceAttribute(Element aNode, int aDefaultValue)
		{
		// Starting from the default means an absent refx or refy keeps that axis of aDefaultValue.
		// For refx="prvr" and no refy, the horizontal part becomes KPrvRReference and the vertical
		// part of the default is kept.
		int res = aDefaultValue;
		String refx = aNode.getAttribute(KRefXAttr);
		// Each horizontal branch first clears the horizontal part by masking with KMaskYReference,
		// then ORs in the choice; abs only clears it.
		if (refx.equals(KAbsRef))
			{
			res &= ModelDef.KMaskYReference;
			}
		else if (refx.equals(KPrvLRef) || refx.equals(KPrvTRef))
			{
			res &= ModelDef.KMaskYReference;
			res |= ModelDef.KPrvLReference;
			}
		else if (refx.equals(KPrvRRef) || refx.equals(KPrvBRef))
			{
			res &= ModelDef.KMaskYReference;
			res |= ModelDef.KPrvRReference;
			}
		else if (refx.equals(KPrvMRef))
			{
			res &= ModelDef.KMaskYReference;
			res |= ModelDef.KPrvMxReference;
			}
		else if (refx.equals(KOccLRef) || refx.equals(KOccTRef))
			{
			res &= ModelDef.KMaskYReference;
			res |= ModelDef.KOccLReference;
			}
		else if (refx.equals(KOccRRef) || refx.equals(KOccBRef))
			{
			res &= ModelDef.KMaskYReference;
			res |= ModelDef.KOccRReference;
			}
		else
			{
			// A numeric refx is ORed in as is, after clearing; an absent or empty attribute reads
			// as -1 and changes nothing.
			int newX = XmlUtils.getIntAttribute(aNode, KRefXAttr, -1);
			if (newX != -1)
				{
				res = res & ModelDef.KMaskYReference | newX;
				}
			}
		// The vertical axis mirrors the horizontal one, masking with KMaskXReference, and the same
		// keywords map to the vertical constants.
		String refy = aNode.getAttribute(KRefYAttr);
		if (refy.equals(KAbsRef))
			{
			res &= ModelDef.KMaskXReference;
			}
		else if (refy.equals(KPrvLRef) || refy.equals(KPrvTRef))
			{
			res &= ModelDef.KMaskXReference;
			res |= ModelDef.KPrvTReference;
			}
		else if (refy.equals(KPrvRRef) || refy.equals(KPrvBRef))
			{
			res &= ModelDef.KMaskXReference;
			res |= ModelDef.KPrvBReference;
			}
		else if (refy.equals(KPrvMRef))
			{
			res &= ModelDef.KMaskXReference;
			res |= ModelDef.KPrvMyReference;
			}
		else if (refy.equals(KOccLRef) || refy.equals(KOccTRef))
			{
			res &= ModelDef.KMaskXReference;
			res |= ModelDef.KOccTReference;
			}
		else if (refy.equals(KOccRRef) || refy.equals(KOccBRef))
			{
			res &= ModelDef.KMaskXReference;
			res |= ModelDef.KOccBReference;
			}
		else
			{
			int newY = XmlUtils.getIntAttribute(aNode, KRefYAttr, -1);
			if (newY != -1)
				{
				// The number is ORed in unshifted, so a numeric refy must already carry its value
				// in the vertical bits.
				res = res & ModelDef.KMaskXReference | newY;
				}
			}
		return res;
		}

	/**
	 * Maps one of the 48 layout keywords to its TLayout constant; anything else is parsed as a
	 * decimal number, and an absent attribute returns aLayout.
	 */
	private static int ReadLayoutAttribute(Node aNode, int aLayout)
	    {
		String layout = ((Element)aNode).getAttribute(KLayoutAttr);
		int res;
		if (layout.equals(KHorValueTop0Layout))
			{
			res = TLayout.EHorValueTop0Layout;
			}
		else if (layout.equals(KVerValueLeft0Layout))
			{
			res = TLayout.EVerValueLeft0Layout;
			}
		else if (layout.equals(KHorPromptTop0Layout))
			{
			res = TLayout.EHorPromptTop0Layout;
			}
		else if (layout.equals(KVerPromptLeft0Layout))
			{
			res = TLayout.EVerPromptLeft0Layout;
			}
		else if (layout.equals(KHorValueBottom0Layout))
			{
			res = TLayout.EHorValueBottom0Layout;
			}
		else if (layout.equals(KVerValueRight0Layout))
			{
			res = TLayout.EVerValueRight0Layout;
			}
		else if (layout.equals(KHorPromptBottom0Layout))
			{
			res = TLayout.EHorPromptBottom0Layout;
			}
		else if (layout.equals(KVerPromptRight0Layout))
			{
			res = TLayout.EVerPromptRight0Layout;
			}

		else if (layout.equals(KHorValueTop1Layout))
			{
			res = TLayout.EHorValueTop1Layout;
			}
		else if (layout.equals(KVerValueLeft1Layout))
			{
			res = TLayout.EVerValueLeft1Layout;
			}
		else if (layout.equals(KHorPromptTop1Layout))
			{
			res = TLayout.EHorPromptTop1Layout;
			}
		else if (layout.equals(KVerPromptLeft1Layout))
			{
			res = TLayout.EVerPromptLeft1Layout;
			}
		else if (layout.equals(KHorValueBottom1Layout))
			{
			res = TLayout.EHorValueBottom1Layout;
			}
		else if (layout.equals(KVerValueRight1Layout))
			{
			res = TLayout.EVerValueRight1Layout;
			}
		else if (layout.equals(KHorPromptBottom1Layout))
			{
			res = TLayout.EHorPromptBottom1Layout;
			}
		else if (layout.equals(KVerPromptRight1Layout))
			{
			res = TLayout.EVerPromptRight1Layout;
			}

		else if (layout.equals(KHorValueTop2Layout))
			{
			res = TLayout.EHorValueTop2Layout;
			}
		else if (layout.equals(KVerValueLeft2Layout))
			{
			res = TLayout.EVerValueLeft2Layout;
			}
		else if (layout.equals(KHorPromptTop2Layout))
			{
			res = TLayout.EHorPromptTop2Layout;
			}
		else if (layout.equals(KVerPromptLeft2Layout))
			{
			res = TLayout.EVerPromptLeft2Layout;
			}
		else if (layout.equals(KHorValueBottom2Layout))
			{
			res = TLayout.EHorValueBottom2Layout;
			}
		else if (layout.equals(KVerValueRight2Layout))
			{
			res = TLayout.EVerValueRight2Layout;
			}
		else if (layout.equals(KHorPromptBottom2Layout))
			{
			res = TLayout.EHorPromptBottom2Layout;
			}
		else if (layout.equals(KVerPromptRight2Layout))
			{
			res = TLayout.EVerPromptRight2Layout;
			}

		else if (layout.equals(KHorValueTop3Layout))
			{
			res = TLayout.EHorValueTop3Layout;
			}
		else if (layout.equals(KVerValueLeft3Layout))
			{
			res = TLayout.EVerValueLeft3Layout;
			}
		else if (layout.equals(KHorPromptTop3Layout))
			{
			res = TLayout.EHorPromptTop3Layout;
			}
		else if (layout.equals(KVerPromptLeft3Layout))
			{
			res = TLayout.EVerPromptLeft3Layout;
			}
		else if (layout.equals(KHorValueBottom3Layout))
			{
			res = TLayout.EHorValueBottom3Layout;
			}
		else if (layout.equals(KVerValueRight3Layout))
			{
			res = TLayout.EVerValueRight3Layout;
			}
		else if (layout.equals(KHorPromptBottom3Layout))
			{
			res = TLayout.EHorPromptBottom3Layout;
			}
		else if (layout.equals(KVerPromptRight3Layout))
			{
			res = TLayout.EVerPromptRight3Layout;
			}

		else if (layout.equals(KHorValueTop4Layout))
			{
			res = TLayout.EHorValueTop4Layout;
			}
		else if (layout.equals(KVerValueLeft4Layout))
			{
			res = TLayout.EVerValueLeft4Layout;
			}
		else if (layout.equals(KHorPromptTop4Layout))
			{
			res = TLayout.EHorPromptTop4Layout;
			}
		else if (layout.equals(KVerPromptLeft4Layout))
			{
			res = TLayout.EVerPromptLeft4Layout;
			}
		else if (layout.equals(KHorValueBottom4Layout))
			{
			res = TLayout.EHorValueBottom4Layout;
			}
		else if (layout.equals(KVerValueRight4Layout))
			{
			res = TLayout.EVerValueRight4Layout;
			}
		else if (layout.equals(KHorPromptBottom4Layout))
			{
			res = TLayout.EHorPromptBottom4Layout;
			}
		else if (layout.equals(KVerPromptRight4Layout))
			{
			res = TLayout.EVerPromptRight4Layout;
			}

		else if (layout.equals(KHorValueTop5Layout))
			{
			res = TLayout.EHorValueTop5Layout;
			}
		else if (layout.equals(KVerValueLeft5Layout))
			{
			res = TLayout.EVerValueLeft5Layout;
			}
		else if (layout.equals(KHorPromptTop5Layout))
			{
			res = TLayout.EHorPromptTop5Layout;
			}
		else if (layout.equals(KVerPromptLeft5Layout))
			{
			res = TLayout.EVerPromptLeft5Layout;
			}
		else if (layout.equals(KHorValueBottom5Layout))
			{
			res = TLayout.EHorValueBottom5Layout;
			}
		else if (layout.equals(KVerValueRight5Layout))
			{
			res = TLayout.EVerValueRight5Layout;
			}
		else if (layout.equals(KHorPromptBottom5Layout))
			{
			res = TLayout.EHorPromptBottom5Layout;
			}
		else if (layout.equals(KVerPromptRight5Layout))
			{
			res = TLayout.EVerPromptRight5Layout;
			}
		else
			{
			res = XmlUtils.getIntAttribute(aNode, KLayoutAttr, aLayout);
			}
	    return res;
	    }

	/**
	 * True when the node carries any of x, y, refx, refy or layout. Fields without them skip
	 * ProcessAsGraphicalMetadataL, so their position is not reset to 0,0 and any Extent or Font
	 * children are not read.
	 */
	private static boolean FieldNodeHasGraphicMetadata(Node aNode)
	    {
		boolean res = false;
		NamedNodeMap attrs = aNode.getAttributes();
		int len = attrs.getLength();
		for (int i = 0; i < len; i++)
			{
			String name = attrs.item(i).getNodeName();
			if (name.equals(KXAttr) || name.equals(KYAttr) || name.equals(KRefXAttr) || name.equals(KRefYAttr) || name.equals(KLayoutAttr))
				{
				res = true;
				break;
				}
			}
		return res;
	    }

	/**
	 * A load failure is only logged, and no templates are registered. Each element child of the
	 * root becomes a virtual card template under folder 103.
	 */
	public static void RegisterAsTemplatesL(Model aModel, Context aCtx)
		{
		Element node;
		try
			{
			node = XmlUtils.LoadL(R.raw.handysafepro_templates, aCtx);
			}
		catch (Exception e)
			{
			Log.d(XmlImport.class.getSimpleName(), "Can't load templates, reson: " + e.getMessage());
			return;
			}
		NodeList array = node.getChildNodes(); 
		int len = array.getLength();
		for (int i = 0; i < len; i++)
			{
			if (array.item(i).getNodeType() != Node.ELEMENT_NODE)
				{
				continue;
				}
			RegisterTemplateL(aModel, array.item(i));
			}
		}

	/**
	 * Builds a non-graphical virtual card from one template element, names it from its name
	 * attribute, and files it under the template folder id at the next free virtual id.
	 */
	private static void RegisterTemplateL(Model aModel, Node child)
		{
		MItem item = aModel.NewItemL(TRecordFormat.EFormatCard2 | TRecordFormat.EFlagVirtual);
		ProcessAsItemL(item, child);
		ProcessAsCardL((MCard) item, child);
		item.SetParentId(ModelDef.KSyncUidStandardTemplateFolder);
		item.SaveAsL(aModel, GenerateVirtualItemIdL(aModel));
		}

	/**
	 * An absent name attribute gives an empty name, since getAttribute returns an empty string.
	 */
	private static void ProcessAsItemL(MItem item, Node aNode)
		{
		String newName = ((Element)aNode).getAttribute(KNameAttr);
		item.SetNameL(newName);
		}

	/**
	 * Sets icon, note and fields from a card element; Field children are added in document order,
	 * with their type clamped by FieldType.
	 */
	private static void ProcessAsCardL(MCard item, Node aNode)
		{
		int icon = XmlUtils.getIntAttribute(aNode, KIconAttr, 9);
		((MItem) item).SetIconId(icon);
		// The loop below also sets the note from each Note child that has content, so the last
		// such Note decides the final note.
		Node noteElem = XmlUtils.getChild(aNode, KNoteNode);
		if (noteElem != null)
			{
			String note = noteElem.getNodeValue();
			item.SetNoteL(note);			
			}
		NodeList childern = aNode.getChildNodes(); 
		int len = childern.getLength();
		for (int i = 0; i < len; i++)
			{
			// Children other than Field and Note, text nodes included, are ignored.
			if (childern.item(i).getNodeName().equals(KFieldNode))
				{
				Element next = (Element) childern.item(i);
				// Unlike the graphical import, the value is the first child's text and is not
				// trimmed.
				String value = next.getFirstChild() == null ? "" : next.getFirstChild().getNodeValue();
				item.AddFieldL(FieldType(next), next.getAttribute(KNameAttr), value);
				}
			else if (childern.item(i).getNodeName().equals(KNoteNode))
				{
				Element next = (Element) childern.item(i);
				if (next.getFirstChild() != null)
					{
					String note = next.getFirstChild().getNodeValue();
					item.SetNoteL(note);						
					}
				}
			}
		}

	/**
	 * An absent type means ESafeFieldText; a number is clamped into the range ESafeFieldText to
	 * ESafeFieldTypeCount - 1, so a value above it becomes the last type. Non-numeric text throws
	 * NumberFormatException.
	 */
	private static int FieldType(Element next)
		{
		String resText = next.getAttribute(KTypeAttr);
		int res;
		if (resText.length() == 0)
			{
			res = TSafeFieldType.ESafeFieldText;
			}
		else
			{
			res = Integer.parseInt(resText);
			res = Math.max(TSafeFieldType.ESafeFieldText, res);
			res = Math.min(TSafeFieldType.ESafeFieldTypeCount - 1, res);
			}
		return res;
		}

	/**
	 * Unlike RegisterAsTemplatesL, a load failure is logged and rethrown as IOException, so the
	 * caller learns that the import did not run.
	 */
	public static void SaveL(Model.Session aSession, int aResId, Context aCtx) throws IOException
	    {
		Element node;
		try
			{
			node = XmlUtils.LoadL(aResId, aCtx);
			}
		catch (Exception e)
			{
			Log.d(XmlImport.class.getSimpleName(), "Can't load items, reason: " + e.getMessage());
			throw new IOException("Bad xml");
			}
		// Every child of the root is passed on with parent 0, text nodes included; CreateItemL
		// returns early for anything not named Folder or Card.
		NodeList array = node.getChildNodes(); 
		int len = array.getLength();
		for (int i = 0; i < len; i++)
			{
			CreateItemL(aSession, array.item(i), 0);
			}
	    }

	/**
	 * Creates a folder or card under aParentId and saves it; a folder then recurses into its
	 * children, with its own new id as their parent.
	 */
	private static void CreateItemL(Model.Session aSession, Node aNode, int aParentId) throws IOException
	    {
		MItem item = null;
		String nodeName = aNode.getNodeName();
		if (nodeName.equals(KFolderNode))
			{
			item = aSession.getModel().NewItemL(TRecordFormat.EFormatFolder);
			}
		else if (nodeName.equals(KCardNode))
			{
			item = aSession.getModel().NewItemL(TRecordFormat.EFormatCard2);
			}
		else
			{
			return;
			}
		// Parent and content are set before saving so the saved record already holds them.
		item.SetParentId(aParentId);
		ProcessAsItemL(item, aNode);
		if (nodeName.equals(KCardNode))
			{
			ProcessAsCardL((MCard) item, aNode);
			}
		// A nonzero id attribute saves under that exact id; an absent id or 0 lets SaveL choose
		// one.
		int id = XmlUtils.getIntAttribute(aNode, KIdAttr, 0);
		if (id != 0)
			{
			item.SaveAsL(aSession, id);
			}
		else
			{
			item.SaveL(aSession);
			}
		// Read after saving, so children point at the id actually used on either path.
		int newId = item.Id();
		if (nodeName.equals(KFolderNode))
			{
			// Only folders recurse; children of a Card element are read as fields and notes, never
			// as items.
			NodeList array = aNode.getChildNodes(); 
			int len = array.getLength();
			for (int i = 0; i < len; i++)
				{
				Node next = array.item(i);
				CreateItemL(aSession, next, newId);
				}
			}
	    }
	
	/**
	 * Small DOM helpers shared by the import methods and XmlDefinitions.
	 */
	public static final class XmlUtils
		{
		private XmlUtils() { }

		/**
		 * aNode must be an Element or null, and null gives aDefValue. An absent or empty attribute
		 * also gives aDefValue; any other text is parsed as decimal and throws
		 * NumberFormatException if it is not a number.
		 */
		public static int getIntAttribute(Node aNode, String aAttrName, int aDefValue) 
			{
			Element node = (Element) aNode; 
			if (node != null)
				{
				String val = node.getAttribute(aAttrName);
				return val.length() == 0 ? aDefValue : Integer.parseInt(val);
				}
			return aDefValue;
			}

		/**
		 * Returns the first direct child whose node name equals aTag, or null; deeper descendants
		 * are not searched.
		 */
		public static Node getChild(Node aNode, String aTag)
			{
			NodeList items = aNode.getChildNodes(); 
			int len = items.getLength();
			for (int i = 0; i < len; i++)
				{
				Node item = items.item(i);
				if (item.getNodeName().equals(aTag))
					{
					return item;
					}
				}
			return null;
			}

		/**
		 * Parses a raw resource with a default DocumentBuilderFactory and returns its root
		 * element. The stream is closed in the finally block whether parsing succeeds or throws,
		 * and parse errors propagate to the caller.
		 */
		public static Element LoadL(int aFileNameId, Context aCtx) throws ParserConfigurationException, SAXException, IOException
			{
			InputStream ins = aCtx.getResources().openRawResource(aFileNameId);
			try
				{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(ins);
				Element root = doc.getDocumentElement();
				return root;
				}
			finally
				{
				ins.close();				
				}
			}
		}

	/**
	 * Wraps the parsed definitions resource; every lookup walks the direct children of the one
	 * root read in the constructor.
	 */
	public final static class XmlDefinitions
		{
		private Element iRoot;
	
		/**
		 * Any load or parse failure becomes an IOException with a fixed message, so the underlying
		 * cause is not passed on.
		 */
		public XmlDefinitions(Context aCtx) throws IOException
		    {
			try
		        {
				iRoot = XmlUtils.LoadL(R.raw.handysafepro_definitions, aCtx);
		        }
			catch (Exception e)
		        {
				throw new IOException("Can't parse definitions file"); 
		        }
		    }
		
		/**
		 * Collects the id of each ForegroundDef child in document order; an absent or 0 id is
		 * skipped, and duplicates are kept.
		 */
		public ArrayList<Integer> GetForegroundIdsL()
		    {
			ArrayList<Integer> res = new ArrayList<Integer>();
			NodeList array = iRoot.getChildNodes(); 
			int len = array.getLength();
			for (int i = 0; i < len; i++)
				{
				Node next = array.item(i);
				if (next.getNodeName().equals(KForegroundDefNode))
					{
					int id = XmlUtils.getIntAttribute(next, KIdAttr, 0);
					if (id != 0)
						{
						res.add(id);						
						}
					}
				}
			return res;
		    }
		
		/**
		 * Same as GetForegroundIdsL, for BackgroundDef children.
		 */
		public ArrayList<Integer> GetBackgroundIdsL()
		    {
			ArrayList<Integer> res = new ArrayList<Integer>();
			NodeList array = iRoot.getChildNodes(); 
			int len = array.getLength();
			for (int i = 0; i < len; i++)
				{
				Node next = array.item(i);
				if (next.getNodeName().equals(KBackgroundDefNode))
					{
					int id = XmlUtils.getIntAttribute(next, KIdAttr, 0);
					if (id != 0)
						{
						res.add(id);						
						}
					}
				}
			return res;
		    }
	
		/**
		 * Looks up the ForegroundDef with this id and, when found, fills the image resource id
		 * from its Image child. An unknown id retries once with id 1, so a missing id 7 falls back
		 * to definition 1; the result is false only when neither exists. A found definition
		 * without an Image leaves aForegroundDef unchanged but still returns true.
		 */
		public boolean LookupForegroundDef(int aForegroundId, TForegroundDef aForegroundDef)
			{
			boolean res = false;
			Node node = FindNode(iRoot, KForegroundDefNode, aForegroundId);
			if (node == null)
				{
				if (aForegroundId != 1)
					{
					res = LookupForegroundDef(1, aForegroundDef);
					}
				}
			else
				{
				res = true;
				Node resNode = XmlUtils.getChild(node, KImageNode);
				if (resNode != null)
					{
					String src = ((Element)resNode).getAttribute(KSrcAttr);
					aForegroundDef.iImageResourceId = ImageIdToResourceId(src);					
					}
				}
			return res;
			}
	
		/**
		 * Works like LookupForegroundDef, with the same fallback to id 1, and also fills
		 * per-scheme colours from each Color child.
		 */
		public boolean LookupBackgroundDef(int aBackgroundId, TBackgroundDef aBackgroundDef) throws IOException
			{
			boolean res = false;
			Node node = FindNode(iRoot, KBackgroundDefNode, aBackgroundId);
			if (node == null)
				{
				if (aBackgroundId != 1)
					{
					res = LookupBackgroundDef(1, aBackgroundDef);
					}
				}
			else
				{
				res = true;
				Node resNode = XmlUtils.getChild(node, KImageNode);
				if (resNode != null)
					{
					String src = ((Element)resNode).getAttribute(KSrcAttr);
					aBackgroundDef.iImageResourceId = ImageIdToResourceId(src);
					}
				NodeList array = node.getChildNodes(); 
				int len = array.getLength();
				for (int i = 0; i < len; i++)
					{
					Node nextNode = array.item(i);
					if (nextNode.getNodeName().equals(KColorNode))
						{
						Element next = (Element) nextNode;
						// The scheme keyword picks the slot: normal 0, emphasized 1, dimmed 2,
						// highlighted 3. A later Color for the same scheme overwrites the earlier
						// one.
						String scheme = next.getAttribute(KSchemeAttr);
						int idx;
						if (scheme.equals(KNormalScheme))
							{
							idx = 0; 
							}
						else if (scheme.equals(KEmphisizedScheme))
							{
							idx = 1; 
							}
						else if (scheme.equals(KDimmedScheme))
							{
							idx = 2; 
							}
						else if (scheme.equals(KHighlightedScheme))
							{
							idx = 3; 
							}
						else
							{
							idx = 4;
							}
						assert idx < 4;
						int val;
						val = GetAttributeAsColorL(next, KFrgAttr);
						aBackgroundDef.iColors[idx].iForeground = val;
						val = GetAttributeAsColorL(next, KBkgAttr);
						aBackgroundDef.iColors[idx].iBackground = val;
						}
					}
				}
			return res;
			}
	
		// Parses "#rrggbbaa"; missing trailing digits are filled with 'f'
		private static int GetAttributeAsColorL(Element aNode, String aAttr) throws IOException
			{
			int nLen = aAttr.length();
			if (nLen == 7 || nLen == 9)
				{
				throw new IOException("Corrupt");
				}
			// An absent attribute reads as an empty string and pads to nine 'f' characters, which
			// fails the '#' check below with IOException.
			StringBuilder buffer = new StringBuilder();
			buffer.append(aNode.getAttribute(aAttr));
			while (buffer.length() < 9)
				{
				buffer.append('f');
				}
			if (buffer.charAt(0) != '#')
				{
				throw new IOException("Corrupt");
				}
			buffer.deleteCharAt(0);
			// The value is parsed as a long, so eight hex digits above 0x7fffffff do not overflow.
			// For "#ff000080" the value is 0xff000080, giving red 255, green 0, blue 0 and alpha
			// 128, passed as Color.argb(128, 255, 0, 0); "#00ff00" pads to "#00ff00ff", so its
			// alpha is 255.
			long valLong = Long.parseLong(buffer.toString(), 16);
			long red = (valLong & ~0xffffffL) >> 24;
			long green = (valLong & 0x00ff0000L) >> 16;
			long blue = (valLong & 0x0000ff00L) >> 8;
			long alpha = valLong & 0x000000ffL;
			return Color.argb((int) alpha, (int) red, (int) green, (int) blue);
			}
	
		private static int ImageIdToResourceId(String aImageId)
			{
			return IconsMap.ImageIdToResourceId(aImageId);
			}
	
		/**
		 * Returns the first direct child with tag aNode whose id attribute equals aId; an absent
		 * id reads as -1.
		 */
		private static Node FindNode(Element aRoot, String aNode, int aId)
			{
			NodeList array = aRoot.getChildNodes(); 
			int len = array.getLength();
			for (int i = 0; i < len; i++)
				{
				Node next = array.item(i);
				if (next.getNodeName().equals(aNode))
					{
					int id = XmlUtils.getIntAttribute(next, KIdAttr, -1);
					if (id == aId)
						{
						return next;						
						}
					}
				}
			return null;
			}
		}
	}
