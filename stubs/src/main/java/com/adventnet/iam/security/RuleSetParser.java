/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuleSetParser
{
    /** The element's direct children with the tag name, in document order. */
    public static List<Element> getChildNodesByTagName(Element parent, String tagName)
    {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
            {
                children.add((Element) node);
            }
        }
        return children;
    }
}
