/*
 * Holds one shared XmlHelper instance for static use across the module.
 */
package net.obnevex.nops.module.maven.util.maven;

public class PomXmlUtils {
    public static final XmlHelper XML_HELPER = new XmlHelper();
}
