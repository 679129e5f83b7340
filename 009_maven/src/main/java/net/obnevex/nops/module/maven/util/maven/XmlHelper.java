/*
 * Reads and edits XML DOM trees of the kind a Maven project file uses: it finds child elements by
 * tag name or path, sets or removes their text, and converts between DOM elements and NElement
 * object trees. Whitespace text nodes are used for indentation, one level being indentSpaces
 * spaces per depth. The compactElements set turns that indentation off for the listed tags and for
 * their children. The insert and set methods record edits in an NBooleanRef passed by the caller.
 * The merge and update methods walk an NElement tree and the DOM tree side by side.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.util.NBooleanRef;
import net.obnevex.nuts.util.NStringUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlHelper {
        /**
         * Number of spaces per depth level; every indentation text node is built as "\n" plus
         * depth times this value.
         */
        public int indentSpaces = 4;
        /**
         * Tag names whose content is never reindented; the formatting methods check it for the
         * element itself, and shouldFormatCompact also checks the parent.
         */
        private final Set<String> compactElements = new HashSet<>();

        public XmlHelper() {

        }

        /**
         * Adds to the set rather than replacing it and returns this, so calls can be chained right
         * after construction.
         */
        public XmlHelper addCompactElements(String... elements) {
            for (String element : elements) {
                this.compactElements.add(element);
            }
            return this;
        }

        /**
         * Returns the live set itself, so changes made by the caller also change how this helper
         * formats.
         */
        public Set<String> compactElements() {
            return compactElements;
        }

        /**
         * Returns the whole text of the first direct Text child, CDATA included, since
         * CDATASection extends Text; getWholeText also joins logically adjacent text nodes; null
         * when the element has no text child.
         */
        public String getChildTextBody(Element parent) {
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Text) {
                    Text t = (Text) c;
                    return t.getWholeText();
                }
            }
            return null;
        }

    /**
     * Reindents an element and everything below it. Elements with no element children keep their
     * text untouched, and tags in compactElements are skipped together with their subtrees.
     */
    public void formatElement(Element element, Document document, int depth) {
        if (element == null) {
            return;
        }

        if (compactElements().contains(element.getTagName())) {
            return;
        }

        NodeList children = element.getChildNodes();
        boolean hasElementChildren = hasElementChildren(children);

        if (hasElementChildren) {
            // Only whitespace-only text nodes go; text with content stays and ends up ahead of all
            // element children after they are re-appended.
            removeAllFormattingNodes(element); // 🔥 Nettoyage intégral

            // ⚠️ SAUVEGARDE une liste fixe d'enfants
            // The list is read again after the removal so the snapshot below holds only the
            // element and comment children, comments staying beside the elements they describe.
            children = element.getChildNodes(); // 👈 on relit la liste mise à jour
            List<Node> elementChildren = elementAndCommentChildren(children);

            // appendChild moves a node that is already attached, so each child goes to the end in
            // its old order; the fixed snapshot keeps these moves from shifting the loop as they
            // would on the live NodeList. At depth 1 with 4 spaces, each child gets "\n" plus 8
            // spaces.
            for (int i = 0; i < elementChildren.size(); i++) {
                Node child = elementChildren.get(i);
                Text newline = document.createTextNode("\n" + NStringUtils.repeat(" ", (depth + 1) * indentSpaces));
                element.appendChild(newline);
                element.appendChild(child);
                if (child instanceof Element) {
                    formatElement((Element) child, document, depth + 1);
                }
            }

            // The closing tag gets one level less: at depth 1 that is "\n" plus 4 spaces.
            Text newlineBeforeClose = document.createTextNode("\n" + NStringUtils.repeat(" ", depth * indentSpaces));
            element.appendChild(newlineBeforeClose);
        }
    }

    /**
     * Matches are gathered first and removed afterwards, because removing while scanning the live
     * NodeList would skip the node that moves into the freed index.
     */
    private void removeAllFormattingNodes(Element element) {
        NodeList children = element.getChildNodes();
        List<Node> toRemove = new ArrayList<>();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE &&
                    child.getTextContent().trim().isEmpty()) {
                toRemove.add(child);
            }
        }
        for (Node node : toRemove) {
            element.removeChild(node);
        }
    }

    /**
     * Returns only the direct element children, in document order; text, comments and deeper
     * descendants are left out.
     */
    public List<Element> getChildrenElements(Element parent) {
            List<Element> all = new ArrayList<>();
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Element) {
                    Element e = (Element) c;
                    all.add(e);
                }
            }
            return all;
        }

        public List<Element> getChildrenByName(Element parent, String name) {
            List<Element> all = new ArrayList<>();
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Element) {
                    Element e = (Element) c;
                    if (Objects.equals(name, e.getTagName())) {
                        all.add(e);
                    }
                }
            }
            return all;
        }

        /**
         * Walks a tag path one level at a time. For ("dependencies", "dependency") it keeps the
         * direct children named dependencies, then recurses into each one with the rest of the
         * path. The results are grouped by the parent that matched. An empty path returns every
         * element child.
         */
        public List<Element> getChildrenByPath(Element parent, String... names) {
            if (names.length == 0) {
                return getChildrenElements(parent);
            }
            List<Element> all = new ArrayList<>();
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Element) {
                    Element e = (Element) c;
                    String tagName = e.getTagName();
                    if (Objects.equals(names[0], tagName)) {
                        all.add(e);
                    }
                }
            }
            if (names.length == 1) {
                return all;
            }
            String[] next = Arrays.copyOfRange(names, 1, names.length);
            List<Element> all2 = new ArrayList<>();
            for (Element match : all) {
                all2.addAll(getChildrenByPath(match, next));
            }
            return all2;
        }
        /**
         * Non-recursive form of formatElement: it re-lays only the direct children of parent, and
         * returns without change when parent is compact or has no element children.
         */
        public void ensureElementFormatting(Element parent, int depth, Document document) {
            if(compactElements.contains(parent.getTagName())){
                return;
            }
            NodeList children = parent.getChildNodes();
            List<Node> elementChildren = elementAndCommentChildren(children);

            if (!hasElementChildren(children)) return;
            // The element and comment children were snapshotted before this removal, so the
            // snapshot holds no whitespace and re-appending them below keeps their order.
            removeWhitespaceNodes(parent); // 🔥 d’abord tout nettoyer

            // Ajouter newline + indentation AVANT chaque enfant
            for (int i = 0; i < elementChildren.size(); i++) {
                Node child = elementChildren.get(i);
                Text newline = document.createTextNode("\n" + NStringUtils.repeat(" ", (depth + 1) * indentSpaces));
                parent.appendChild(newline);
                parent.appendChild(child);
            }

            // Ajouter un newline + indentation AVANT la fermeture
            Text newlineBeforeClose = document.createTextNode("\n" + NStringUtils.repeat(" ", depth * indentSpaces));
            parent.appendChild(newlineBeforeClose);
        }

        /**
         * Returns the first direct child with this name and creates one only when none exists. The
         * changed flag is set only on creation.
         */
        public Element ensureElementChild(Element parent, String name, Document document, NBooleanRef changed, int depth) {
            Element child = getChildByName(parent, name);
            if (child == null) {
                child = document.createElement(name);

                if (shouldFormatCompact(parent, name)) {
                    parent.appendChild(child);
                } else {
                    // Ajout avec formatage
                    addFormattedChild(parent, child, depth, document);
                      // After the new child is inserted, all of parent's whitespace is rebuilt one
                      // level up. With depth 2 and 4 spaces, every child ends up on its own line
                      // indented 8 spaces and the closing tag 4.
                      ensureElementFormatting(parent, depth-1, document);
                }

                changed.set(true);
            }
            return child;
        }

        /**
         * Always appends a new element, even when one with this name already exists. A null value
         * is skipped only when removeNulls is set; otherwise the new element is left empty.
         */
        public Element addChildTextByName(Element parent, String name, String value, Document document, boolean removeNulls, NBooleanRef changed, int depth) {
            if (value == null && removeNulls) {
                return null;
            }
            Element n = document.createElement(name);
            n.setTextContent(value);
            changed.set(true);
            if (shouldFormatCompact(parent, name)) {
                parent.appendChild(n);
            } else {
                addFormattedChild(parent, n, depth, document);
            }
            return n;
        }

        /**
         * Upserts a single child's text. Null with removeNulls deletes the first matching child
         * and its surrounding whitespace. A missing child is created. An existing child is
         * rewritten only when its text differs, so changed stays false when nothing changed.
         */
        public Element setChildTextByName(Element parent, String name, String value, Document document, boolean removeNulls, NBooleanRef changed, int depth) {
            Element child = getChildByName(parent, name);

            if (value == null && removeNulls) {
                if (child == null) return null;
                removeElementWithWhitespace(parent, name, document);
                changed.set(true);
                return null;
            }

            if (child == null) {
                Element n = document.createElement(name);
                n.setTextContent(value);
                changed.set(true);

                if (shouldFormatCompact(parent, name)) {
                    parent.appendChild(n); // ✅ Ajout direct, sans formatage
                } else {
                    addFormattedChild(parent, n, depth, document);
                }
                return n;
            }

            // The comparison uses the first text node only, so an element whose text is split by
            // other nodes is judged by its first piece.
            String old = getChildTextBody(child);
            if (!Objects.equals(old, value)) {
                setChildTextBody(child, value);
                changed.set(true);
            }
            return child;
        }

        /**
         * Adds an NElement object into an existing element without removing anything. Attributes
         * are added only when absent. Object children, and pairs whose value is an object (as
         * toNElement builds them), are merged into a matching element or created. String-valued
         * pairs are upserted as text children, and a non-blank string sets the element's text.
         * Returns false for non-object input, for non-element nodes and on any exception.
         */
        public boolean mergeIntoXml(NElement elem, Node node, Document document) {
            try {
                if (elem.isNamedObject() || elem.isFullObject()) {
                    NObjectElement o = elem.asObject().get();
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) node;

                        // Gestion des paramètres/attributs
                        if (o.params().isPresent()) {
                            for (NElement param : o.params().get()) {
                                if (param.isNamedPair()) {
                                    NPairElement pair = param.asPair().get();

                                    String attrName = pair.name().get();
                                    // Ne fusionner que si l'attribut n'existe pas déjà
                                    if (pair.value().isString() && !element.hasAttribute(attrName)) {
                                        element.setAttribute(attrName, pair.value().asStringValue().get());
                                    }
                                }
                            }
                        }

                        // This ref is only a sink for setChildTextByName; its value is never read,
                        // so the return value does not say whether anything changed.
                        NBooleanRef changedRef = NBooleanRef.ofFalse();
                        // Elements already merged into or created in this pass, so that a second
                        // child with the same tag goes to the next element of that tag.
                        List<Element> merged = new ArrayList<>();

                        for (NElement childElem : o.children()) {
                            if (childElem.isNamedPair() && (childElem.asPair().get().value().isNamedObject() || childElem.asPair().get().value().isFullObject())) {
                                // toNElement gives a nested element as a pair of its tag and its object
                                childElem = childElem.asPair().get().value();
                            }
                            if (childElem.isNamedObject() || childElem.isFullObject()) {
                                NObjectElement childObj = childElem.asObject().get();
                                String childTagName = childObj.name().get();

                                // The match is the first direct child with that tag that was not
                                // merged yet in this pass.
                                Element existingElement = findMatchingElement(element, childTagName, merged);

                                if (existingElement != null) {
                                    merged.add(existingElement);
                                    mergeIntoXml(childElem, existingElement, document);
                                } else {
                                    // A new element is filled by the recursive merge first and
                                    // attached afterwards. Since it starts empty, every attribute
                                    // and child from the source is copied into it.
                                    Element newElement = document.createElement(childTagName);
                                    merged.add(newElement);
                                    mergeIntoXml(childElem, newElement, document);
                                    element.appendChild(newElement);
                                }
                            } else if (childElem.isNamedPair()) {
                                if (childElem.asPair().get().value().isString()) {
                                    String childTagName = childElem.asPair().get().key().asStringValue().get();
                                    // removeNulls is true, but a string value is never null, so
                                    // this always creates or updates. The fixed depth 3 sets the
                                    // indentation of a newly created child to 16 spaces with the
                                    // default width.
                                    setChildTextByName(
                                            (Element) node, childTagName,
                                            childElem.asPair().get().value().asStringValue().get(),
                                            document,
                                            true,
                                            changedRef,
                                            3
                                    );
                                }
                            } else if (childElem.isString()) {
                                String text = childElem.asStringValue().get().trim(); // Trim les espaces superflus
                                if (!text.isEmpty()) {
                                    // The trimmed text replaces the first text node, or is added
                                    // when there is none.
                                    setChildTextBody(element, text);
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }

                return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * This overload looks at the direct children only and returns the first one with that tag
         * that is not in merged, or null. The other one uses getElementsByTagName, which searches
         * all descendants in document order, and returns its first item, or null.
         */
        private Element findMatchingElement(Element parent, String tagName, List<Element> merged) {
            // Logique basique de correspondance par nom
            for (Element candidate : getChildrenByName(parent, tagName)) {
                if (!merged.contains(candidate)) {
                    return candidate;
                }
            }

            return null;
        }

        private Element findMatchingElement(Element parent, String tagName) {
            // Logique basique de correspondance par nom
            NodeList elements = parent.getElementsByTagName(tagName);

            // Si on trouve un élément avec ce nom, on le retourne
            for (int i = 0; i < elements.getLength(); i++) {
                Element candidate = (Element) elements.item(i);
                return candidate;
            }

            return null;
        }

        /**
         * Makes the element match the NElement object exactly. It replaces the attributes when
         * params are given and always replaces every child node. A string NElement instead sets
         * the element's text content. Returns false on any exception or on a shape it does not
         * handle.
         */
        public boolean updateXml(NElement elem, Node node, Document document) {
        try {

            if (elem.isObject()) {
                NObjectElement o = elem.asObject().get();
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;

                    // Cas ou single Text sans paramètres => simple valeur
                    if (!o.params().isPresent() && o.children().size() == 1 && o.children().get(0).isString()) {
                        String text = o.children().get(0).asStringValue().get();
                        element.setTextContent(text);
                        // Supprimer tous les attributs
                        while (element.getAttributes().getLength() > 0) {
                            // Index 0 is removed on every pass because the attribute map is live
                            // and shrinks after each removal.
                            element.removeAttributeNode((Attr) element.getAttributes().item(0));
                        }
                        return true;
                    }


                    // Définir les paramètres comme attributs
                    if (o.params().isPresent()) {
                        // Effacer les attributs existants
                        NamedNodeMap attributes = element.getAttributes();
                        while (attributes.getLength() > 0) {
                            element.removeAttributeNode((Attr) attributes.item(0));
                        }
                        for (NElement param : o.params().get()) {
                            if (param.isNamedPair()) {
                                NPairElement pair = param.asPair().get();
                                if (pair.value().isString()) {
                                    element.setAttribute(pair.name().get(), pair.value().asStringValue().get());
                                }
                            }
                        }
                    }


                    // Traiter les enfants
                    List<NElement> children = o.children();
                    // The live list is emptied by repeatedly removing index 0, which also drops
                    // whitespace, comments and CDATA.
                    NodeList childNodes = element.getChildNodes();

                    // Remove all existing children before adding new ones
                    while (childNodes.getLength() > 0) {
                        element.removeChild(childNodes.item(0));
                    }

                    // Add all new children without trimming
                    for (NElement childElem : children) {
                        if (childElem.isNamedObject() || childElem.isFullObject()) {
                            NObjectElement childObj = childElem.asObject().get();
                            Element newElement = document.createElement(childObj.name().get());
                            // The child is filled by recursion before it is attached.
                            updateXml(childElem, newElement, document);
                            element.appendChild(newElement);
                        } else if (childElem.isString()) {
                            String text = childElem.asStringValue().get();
                            // Only add non-blank text nodes
                            if (!text.trim().isEmpty()) {
                                // Blank strings are dropped, but non-blank ones keep their leading
                                // and trailing spaces.
                                element.appendChild(document.createTextNode(text));
                            }
                        } else if (childElem.isNamedPair()) {
                            NPairElement pair = childElem.asPair().get();
                            Element pairElement = document.createElement(pair.name().get());
                            // The pair's value is applied to the new element: a string value
                            // becomes its text content, and an object value is applied through the
                            // object branch above.
                            updateXml(pair.value(), pairElement, document);
                            element.appendChild(pairElement);
                        }
                    }
                    return true;
                }
                return false;
            } else if (elem.isString()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    ((Element) node).setTextContent(elem.asStringValue().get());
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
        /**
         * Compact when the new element's own tag is in compactElements or the parent's tag is; a
         * null parent is checked by name only.
         */
        private boolean shouldFormatCompact(Element parent, String elementName) {
            // Mode compact si l'élément lui-même est "compact"
            if (compactElements.contains(elementName)) {
                return true;
            }
            // Ou si son parent est compact
            if (parent != null && compactElements.contains(parent.getTagName())) {
                return true;
            }
            return false;
        }



    /**
     * Removes only the first direct child with that name, together with a whitespace-only text
     * node just before it and one just after it. Other elements with the same name stay.
     */
    public void removeElementWithWhitespace(Element parent, String elementName, Document document) {
        NodeList children = parent.getChildNodes();
        List<Node> toRemove = new ArrayList<>();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE && elementName.equals(child.getNodeName())) {
                // Marque l'élément et les noeuds whitespace adjacents
                toRemove.add(child);

                // Marque le noeud précédent s'il est whitespace
                if (i > 0) {
                    Node prev = children.item(i - 1);
                    if (isWhitespaceNode(prev)) {
                        toRemove.add(prev);
                    }
                }

                // Marque le noeud suivant s'il est whitespace
                if (i < children.getLength() - 1) {
                    Node next = children.item(i + 1);
                    if (isWhitespaceNode(next)) {
                        toRemove.add(next);
                    }
                }
                break;
            }
        }

        // Suppression sécurisée
        for (Node node : toRemove) {
            parent.removeChild(node);
        }
    }

    /**
     * Adds only the leading newline and indentation; the whitespace before the parent's closing
     * tag is left as it is. At depth 0 with 4 spaces, the child follows "\n" plus 4 spaces.
     */
    private void addFormattedChild(Element parent, Element child, int depth, Document document) {
        // Ajoute une nouvelle ligne et l'indentation AVANT le nouvel élément
        Text newlineBefore = document.createTextNode(
                "\n" + NStringUtils.repeat(" ", (depth + 1) * indentSpaces)
        );
        parent.appendChild(newlineBefore);

        // Ajoute l'élément
        parent.appendChild(child);
    }


    /**
     * Compact parents or names get a bare append; otherwise the child goes on a new line indented
     * (depth + 1) levels.
     */
    public Element addChildByName(Element parent, String name, Document document, int depth) {
        Element child = document.createElement(name);

        if (shouldFormatCompact(parent, name)) {
            // Mode compact - ajoute sans formatage
            parent.appendChild(child);
        } else {
            // Mode normal - ajoute avec formatage
            addFormattedChild(parent, child, depth, document);
        }

        return child;
    }

    /**
     * Always indents, whatever compactElements contains.
     */
    public Element addFormattedChildToCompactParent(Element parent, String name, Document document, int depth) {
        Element child = document.createElement(name);

        // Ajout avec formatage même en mode compact
        Text newlineBefore = document.createTextNode(
                "\n" + NStringUtils.repeat(" ", (depth + 1) * indentSpaces)
        );
        parent.appendChild(newlineBefore);
        parent.appendChild(child);

        return child;
    }



    /**
     * A fixed snapshot of the element and comment nodes of the list, in their order.
     */
    private List<Node> elementAndCommentChildren(NodeList children) {
        List<Node> result = new ArrayList<>();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.COMMENT_NODE) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * True as soon as any node in the list is an element; false for an empty list.
     */
    private boolean hasElementChildren(NodeList children) {
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reindents recursively in place with insertBefore instead of re-appending. Unlike
     * formatElement, the element itself is formatted even when compact; only compact children are
     * not descended into.
     */
    public void formatComplexElementContent(Element element, int depth, Document document) {
        if (element == null) return;

        NodeList children = element.getChildNodes();
        boolean hasElementChildren = hasElementChildren(children);

        if (hasElementChildren) {
            // Nettoyer les noeuds texte indésirables
            removeWhitespaceNodes(element);

            // Ajout des retours à la ligne et indentation
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Text newline = document.createTextNode("\n" + NStringUtils.repeat(" ", (depth + 1) * indentSpaces));
                    // Inserting the newline moves child from index i to i + 1; the extra
                    // increment, together with the loop's own, moves past both nodes so the same
                    // child is not visited again.
                    element.insertBefore(newline, child);
                    // L'insertion décale l'enfant d'un rang : on le saute
                    i++;

                    // Formattage récursif
                    if (!compactElements.contains(child.getNodeName())) {
                        formatComplexElementContent((Element) child, depth + 1, document);
                    }
                }
            }

            // Fermeture correctement indentée
            Text newlineBeforeClose = document.createTextNode("\n" + NStringUtils.repeat(" ", depth * indentSpaces));
            // The closing newline uses depth levels: at depth 0 the closing tag starts a new line
            // with no indentation.
            element.appendChild(newlineBeforeClose);
        }
    }

    private void removeWhitespaceNodes(Element element) {
        NodeList children = element.getChildNodes();
        // Iterates from the end so that a removal only shifts indices that were already visited.
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                element.removeChild(child);
            }
        }
    }


    /**
     * Only TEXT_NODE qualifies: CDATA sections have a different node type and are never treated as
     * whitespace, even when blank.
     */
    private boolean isWhitespaceNode(Node node) {
        return node.getNodeType() == Node.TEXT_NODE &&
                node.getTextContent().trim().isEmpty();
    }

        /**
         * Returns null both when there is no such child and when the child has no text node.
         */
        public String getChildTextByName(Element parent, String name) {
            Element c = getChildByName(parent, name);
            if (c != null) {
                return getChildTextBody(c);
            }
            return null;
        }

        /**
         * Returns the first direct child whose tag equals name, or null; deeper descendants are
         * not searched.
         */
        public Element getChildByName(Element parent, String name) {
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Element) {
                    Element e = (Element) c;
                    String tagName = e.getTagName();
                    if (Objects.equals(name, tagName)) {
                        return e;
                    }
                }
            }
            return null;
        }

        /**
         * Rewrites the first Text child in place and leaves any later text nodes as they are, so
         * text split across several nodes keeps its other pieces.
         */
        public void setChildTextBody(Element element, String text) {
            if (element == null) {
                throw new IllegalArgumentException("missing element");
            }
            NodeList childNodes = element.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node c = childNodes.item(i);
                if (c instanceof Text) {
                    Text t = (Text) c;
                    t.setTextContent(text);
                    return;
                }
            }
            // Aucun noeud texte (élément vide) : on en ajoute un
            if (text != null && element.getOwnerDocument() != null) {
                element.appendChild(element.getOwnerDocument().createTextNode(text));
            }
        }


    /**
     * Builds an NElement object named after the tag. Attributes become string pairs in the params.
     * Each child element becomes a pair of its tag name and its converted subtree. Non-blank text
     * nodes are added untrimmed. CDATA, comments and blank text are dropped.
     */
    public NElement toNElement(Element e) {
        NObjectElementBuilder builder = NElement.ofObjectBuilder(e.getTagName());

        // Handle attributes
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String attrName = attribute.getNodeName();
            String attrValue = attribute.getNodeValue();
            NPairElement pair = NElement.ofPair(attrName, NElement.ofString(attrValue));
            builder.addParam(pair);
        }

        // Process child nodes
        NodeList childNodes = e.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Process child element
                Element childElement = (Element) child;
                // Create a new NElement for the child element
                NElement childNElement = toNElement(childElement);
                NPairElement childPair = NElement.ofPair(childElement.getTagName(), childNElement);
                builder.add(childPair);
            } else if (child.getNodeType() == Node.TEXT_NODE) {
                // Process text node
                String textContent = child.getTextContent();
                if (!textContent.trim().isEmpty()) {
                    builder.add(NElement.ofString(textContent));
                }
            }
        }

        return builder.build();
    }


    /**
     * Builds a new, unattached element from an object NElement without any indentation. Any other
     * element type throws IllegalStateException.
     */
    public Element toXmlElement(NElement e, Document d) {
        switch (e.type()) {
            case FULL_OBJECT:
            case NAMED_OBJECT: {
                NObjectElement oe = e.asObject().get();
                Element xe = d.createElement(oe.name().get());

                // Gestion des paramètres (attributs)
                if (oe.params().isPresent()) {
                    for (NElement eatt : oe.params().get()) {
                        if (eatt.isNamedPair()) {
                            NPairElement p = eatt.asPair().get();
                            String n = p.name().get();
                            NElement v = p.value();
                            if (v.isString()) {
                                xe.setAttribute(n, v.asStringValue().get());
                            } else {
                                // A non-string attribute value is written using its toString form.
                                xe.setAttribute(n, v.toString());
                            }
                        } else {
                            // Any param that is not a named pair stops the whole conversion with
                            // an exception.
                            throw new IllegalStateException(
                                    "unsupported type " + eatt.type() + " : " + eatt + ". expected named pair"
                            );
                        }
                    }
                }

                // Traitement des enfants - version SANS formatage automatique
                for (NElement child : oe.children()) {
                    // Children of any other kind fall through every branch and are skipped without
                    // error.
                    if (child.isFullObject() || child.isNamedObject()) {
                        // Enfant élément - récursion
                        Element childElement = toXmlElement(child, d);
                        xe.appendChild(childElement);
                    } else if (child.isString()) {
                        // Texte direct - insertion sans formatage
                        xe.appendChild(d.createTextNode(child.asStringValue().get()));
                    } else if (child.isNamedPair() && (child.asPair().get().value().isNamedObject() || child.asPair().get().value().isFullObject())) {
                        // Paire dont la valeur est un objet (comme toNElement les construit) - récursion
                        xe.appendChild(toXmlElement(child.asPair().get().value(), d));
                    } else if (child.isNamedPair()) {
                        // Paire nommée - créer un élément enfant
                        NPairElement pair = child.asPair().get();
                        Element pairElement = d.createElement(pair.name().get());
                        // The pair value becomes a single text node of the new element; no
                        // attributes are set.
                        pairElement.appendChild(d.createTextNode(pair.value().asStringValue().get()));
                        xe.appendChild(pairElement);
                    }
                }

                return xe;
            }
            default: {
                throw new IllegalStateException("unsupported type:" + e.type());
            }
        }
    }


}
