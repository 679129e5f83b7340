/*
 * Rewrites source files that carry template markers. A line of the form // @template text is kept,
 * and the line after it is replaced by text with its variables resolved through vars, indented to
 * the marker's column. Lines are read one at a time from a reader and echoed to a PrintStream.
 * extractLineTemplate decides for each line whether to echo it or substitute, and when it
 * substitutes it consumes the following line itself.
 */
package net.obnevex.nops.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NMsgFormattable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NStringUtils;

public class NOpsFileTemplater {
    public enum Mode {
        C,
        JAVA,
        TYPESCRIPT,
        JAVASCRIPT
    }

    /**
     * Source and line number of a template marker, used in log messages and errors.
     */
    private static class Pos implements NMsgFormattable {
        private Object source;
        private int line;

        public Pos(Object source, int line) {
            this.source = source;
            this.line = line;
        }



        @Override
        public NMsg toMsg() {
            return NMsg.ofC("[%s:line %s]", source, line);
        }

        @Override
        public String toString() {
            return toMsg().toString();
        }
        
    }
    public void processEmbeddedTemplate(Mode mode,NPath file, Function<String,String> vars) {
        // Output is buffered in memory and written back only after the reader has been closed,
        // since the same file is both the source and the destination.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(b);
        processEmbeddedTemplate(mode,file, ps,vars);
        file.writeBytes(b.toByteArray());
    }

    public void processEmbeddedTemplate(Mode mode,NPath file, PrintStream out, Function<String,String> vars) {
        try (BufferedReader br = file.asBufferedReader()) {
            processEmbeddedTemplate(mode,br, out,vars,file);
        } catch (IOException ex) {
            throw new NIllegalArgumentException(NMsg.ofC("unable to process template for %s",file),ex);
        }
    }
    private void processEmbeddedTemplate(Mode mode,Reader reader, PrintStream out,Function<String,String> vars,Object source) {
        BufferedReader br = (reader instanceof BufferedReader)?(BufferedReader)reader:new BufferedReader(reader);
        String line;
        try {
            int lineIndex = 0;
            while ((line=br.readLine())!=null) {
                lineIndex++;
                // A null result means the line is not a marker and is copied unchanged.
                String lt=extractLineTemplate(mode,line,vars, br,new Pos(source,lineIndex));
                if(lt==null){
                    // println ends every line with the platform line separator, whatever separator
                    // the input used.
                    out.println(line);
                }else{
                    out.println(lt);
                }
            }
        } catch (IOException ex) {
            throw new NIllegalArgumentException(NMsg.ofC("unable to process template for %s",reader),ex);
        }
    }

    private String extractLineTemplate(Mode mode,String line,Function<String,String> vars, BufferedReader br,Pos pos) {
        try {
            switch(mode){
                case JAVA:
                case TYPESCRIPT:
                case C: {
                    Pattern p = Pattern.compile("\\s*(?<t>//\\s*@template\\s*)(?<m>.*)");
                    Matcher matcher = p.matcher(line);
                    if (matcher.matches()) {
                        String g = matcher.group("m");
                        String t = matcher.group("t");
                        // This is the column where the marker starts, which equals the leading
                        // whitespace: for "    // @template x", t is "// @template " (13 chars)
                        // and g starts at 17, giving 4.
                        int prefixSize = line.indexOf(g) - t.length();
                        String newLine = NMsg.ofV(g,vars).toString();
                        // the line following the template marker is dropped and replaced by the evaluated template
                        br.readLine();
                        NLog.of(NOpsFileTemplater.class).log(NMsg.ofC("replace %s by %s",pos, newLine));
                        return line+"\n"+NStringUtils.repeat(' ', prefixSize)+newLine;
                    }
                    return null;
                }
            }
        } catch (IOException ex) {
            throw new NIllegalArgumentException(NMsg.ofC("unable to process template for %s",pos.source),ex);
        }
        // Reached for modes that have no case above, such as JAVASCRIPT.
        throw new NIllegalArgumentException(NMsg.ofC("unsupported mode %s",mode));
    }

}
