/*
 * ScriptAsm: assembles text script sources into the binary .s format that ScriptRuntime.loadScript
 * reads. Plain Java, no dependencies. Run from the project root:
 *     java tools/ScriptAsm.java              (all tools/scripts/*.txt)
 *     java tools/ScriptAsm.java a.txt b.txt  (the given files)
 *
 * Source format: one statement per line, words separated by blanks (or commas); '#' starts a
 * comment outside strings.
 *   path /gamess/x.s          output file: <root>/gamess/x.s (required)
 *   root src/test/resources   optional; default src/main/resources
 *   entry 3                   optional entryCount, the first stack slot of a frame (default 3)
 *   global name               a global variable; its index is the order of declaration
 *   func name [locals]        starts a function; locals = number of local slots (default 0)
 *   label:                    names the index of the next instruction of the function
 *   op operand ...            an instruction; op is a name below or a number 0-255
 *   end                       ends the function (end every function with ret)
 *
 * Opcodes (A,B,C = first, second, third operand; arithmetic stores into A):
 *   mov A B (A=B)  add sub mul div mod and or xor shl shr A B (A = A op B; add joins strings)
 *   inc A  dec A  not A (bitwise ~)  jmp L  jeq jne jgt jlt jge jle A B L (if A op B go to L)
 *   push A (argument for the next cmd)  pop A  cmd NAME  wait MS (milliseconds)
 *   call FUNC (same file)  callx script:FUNC (function of /script.s, listed as an import)
 *   ret  nop
 * Operands:
 *   123            int literal 0..65535              "text"     string literal (\" \\ \n)
 *   sN             slot N of the frame                lN         local N: slot (stack top - N)
 *   gN, $name      global N / declared global         ra rb res  registers A, B and result
 *   label          a label (or instruction number) of this function; jmp takes it as an int,
 *                  the third operand of jeq..jle as a constant (labels: plain words other than
 *                  the forms above)
 *   script:name    global or function name of script /script.s (as callx's operand)
 * cmd NAME: a NAME without '_' goes to the frame's host handler; prefix_NAME goes to the handler
 * registered under prefix, which receives NAME. The handler pops the arguments, the last pushed
 * first, and may return a value in res.
 *
 * Example:
 *   path /gamess/demo.s
 *   func main
 *       push 3
 *       push "Find the key"
 *       cmd task_addTask        # TaskManager reads the name, then the id
 *       cmd getSelect           # host command; its result is in res
 *       jne res 1 done
 *       wait 500
 *   done:
 *       ret
 *   end
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptAsm {

    /**
     * Array index is the opcode, so names must keep these positions. The nulls leave 16-18
     * reachable only by number.
     */
    static final String[] OP_NAMES = {"mov", "add", "sub", "mul", "div", "mod", "nop", "not", "inc", "dec",
            "and", "or", "xor", "cpl", "shl", "shr", null, null, null, "jmp", "jeq", "jne", "jgt", "jlt", "jge",
            "jle", "push", "pop", "call", "ret", "cmd", "wait"};

    static int opcode(String name) {
        // callx is 38, beyond the table.
        if (name.equals("callx")) return 38;
        for (int i = 0; i < OP_NAMES.length; i++) if (name.equals(OP_NAMES[i])) return i;
        if (name.matches("\\d+") && Integer.parseInt(name) < 256) return Integer.parseInt(name);
        return -1;
    }

    /** Number of operands, or -1 when unknown (numeric opcodes outside the set). */
    static int arity(int op) {
        if (op <= 5 || op == 10 || op == 11 || op == 12 || op == 14 || op == 15) return 2;
        if (op >= 20 && op <= 25) return 3;
        if (op == 6 || op == 29 || (op >= 16 && op <= 18) || op == 32) return 0;
        if (op == 7 || op == 8 || op == 9 || op == 13 || op == 19 || (op >= 26 && op <= 31) || op == 38) return 1;
        return -1;
    }

    static class Line {
        int no;
        List<String> words;
        Line(int no, List<String> words) { this.no = no; this.words = words; }
    }

    static class Func {
        String name;
        int locals;
        List<Line> code = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
    }

    String file;
    List<String> imports = new ArrayList<>();
    List<String> globals = new ArrayList<>();
    List<String> names = new ArrayList<>();
    List<Func> funcs = new ArrayList<>();

    RuntimeException err(int no, String msg) {
        return new RuntimeException(file + ":" + no + ": " + msg);
    }

    /**
     * Pools grow in order of first use, and a repeated string shares one index.
     */
    static int indexOf(List<String> pool, String s) {
        int i = pool.indexOf(s);
        if (i < 0) { pool.add(s); i = pool.size() - 1; }
        return i;
    }

    /** Words of a line; a string word keeps its opening quote as a marker. */
    static List<String> split(String line, int no, String file) {
        List<String> out = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (c == '#') break;
            if (Character.isWhitespace(c) || c == ',') { i++; continue; }
            if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                while (true) {
                    if (i >= n) throw new RuntimeException(file + ":" + no + ": unterminated string");
                    c = line.charAt(i++);
                    if (c == '"') break;
                    if (c == '\\' && i < n) {
                        c = line.charAt(i++);
                        sb.append(c == 'n' ? '\n' : c);
                    } else {
                        sb.append(c);
                    }
                }
                out.add(sb.toString());
                continue;
            }
            int j = i;
            while (j < n && !Character.isWhitespace(line.charAt(j)) && line.charAt(j) != ',' && line.charAt(j) != '"') j++;
            out.add(line.substring(i, j));
            i = j;
        }
        return out;
    }

    /**
     * Big-endian, unlike MapGen's u16.
     */
    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8 & 0xFF);
        b.write(v & 0xFF);
    }

    int u16Value(String s, int no) {
        int v;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw err(no, "not a number: " + s);
        }
        if (v < 0 || v > 65535) throw err(no, "number out of range 0..65535: " + s);
        return v;
    }

    /**
     * The order of checks matters. call and cmd operands are always names. Words that look like
     * registers, numbers or slots win over labels, because labels are tried last.
     */
    void operand(ByteArrayOutputStream b, String w, int op, int pos, Func f, int no) {
        if (op == 28) {                                   // call: function index (kind 12)
            int idx = -1;
            // Parsing finishes before encoding, so calls may name later functions. For duplicate
            // names, the last one wins.
            for (int i = 0; i < funcs.size(); i++) if (funcs.get(i).name.equals(w)) idx = i;
            b.write(12);
            u16(b, idx >= 0 ? idx : u16Value(w, no));
            return;
        }
        if (op == 30) {                                   // cmd: command name (kind 18)
            b.write(18);
            // The cmd name shares the pool with string literals, and a quoted name gives the same
            // entry.
            u16(b, indexOf(names, w.startsWith("\"") ? w.substring(1) : w));
            return;
        }
        if (w.startsWith("\"")) {                          // string literal (kind 3)
            b.write(3);
            u16(b, indexOf(names, w.substring(1)));
            return;
        }
        // Labels hold an instruction index within their own function and are never looked up in
        // other functions.
        if (op >= 20 && op <= 25 && pos == 2) {           // jump target: constant (kind 19)
            b.write(19);
            u16(b, f.labels.containsKey(w) ? f.labels.get(w) : u16Value(w, no));
            return;
        }
        if (op == 38 && !w.contains(":")) throw err(no, "callx needs script:function");
        // Any operand with a colon is encoded this way, not only callx's. lastIndexOf lets the
        // script part itself contain colons.
        if (w.contains(":")) {                            // name in another script (kind 10)
            int k = w.lastIndexOf(':');
            b.write(10);
            // Import index, a zero byte, then the name index.
            u16(b, indexOf(imports, w.substring(0, k)));
            b.write(0);
            u16(b, indexOf(names, w.substring(k + 1)));
            return;
        }
        if (w.equals("ra")) { b.write(15); return; }
        if (w.equals("rb")) { b.write(16); return; }
        if (w.equals("res")) { b.write(17); return; }
        if (w.matches("\\d+")) { b.write(1); u16(b, u16Value(w, no)); return; }
        if (w.matches("s\\d+")) { b.write(4); u16(b, u16Value(w.substring(1), no)); return; }
        if (w.matches("l\\d+")) { b.write(8); u16(b, u16Value(w.substring(1), no)); return; }
        if (w.matches("g\\d+")) { b.write(6); u16(b, u16Value(w.substring(1), no)); return; }
        if (w.startsWith("$")) {
            int g = globals.indexOf(w.substring(1));
            if (g < 0) throw err(no, "undeclared global: " + w);
            b.write(6);
            u16(b, g);
            return;
        }
        if (f.labels.containsKey(w)) { b.write(1); u16(b, f.labels.get(w)); return; }
        throw err(no, "unknown operand: " + w);
    }

    void assemble(File src) throws Exception {
        file = src.getPath();
        String path = null, root = "src/main/resources";
        int entry = 3;
        Func f = null;
        List<String> lines = Files.readAllLines(src.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            int no = i + 1;
            List<String> w = split(lines.get(i), no, file);
            if (w.isEmpty()) continue;
            String k = w.get(0);
            // Header statements are valid only outside functions. Inside one, "path" would be read
            // as an opcode.
            if (f == null) {
                if (k.equals("path") && w.size() == 2) path = w.get(1);
                else if (k.equals("root") && w.size() == 2) root = w.get(1);
                else if (k.equals("entry") && w.size() == 2) entry = u16Value(w.get(1), no);
                else if (k.equals("global") && w.size() == 2) globals.add(w.get(1));
                else if (k.equals("func") && (w.size() == 2 || w.size() == 3)) {
                    f = new Func();
                    f.name = w.get(1);
                    f.locals = w.size() == 3 ? u16Value(w.get(2), no) : 0;
                    funcs.add(f);
                } else throw err(no, "unexpected outside a function: " + String.join(" ", w));
            } else if (k.equals("end") && w.size() == 1) {
                f = null;
            } else if (k.endsWith(":") && w.size() == 1) {
                f.labels.put(k.substring(0, k.length() - 1), f.code.size());
            } else {
                f.code.add(new Line(no, w));
            }
        }
        if (f != null) throw err(lines.size(), "missing end of function " + f.name);
        if (path == null) throw err(1, "missing path");

        // Encoding fills imports and names, so it must finish before the header below is written.
        List<List<byte[]>> code = new ArrayList<>();
        for (Func fn : funcs) {
            List<byte[]> instrs = new ArrayList<>();
            for (Line l : fn.code) {
                int op = opcode(l.words.get(0));
                if (op < 0) throw err(l.no, "unknown opcode: " + l.words.get(0));
                int n = l.words.size() - 1, a = arity(op);
                if (a >= 0 && n != a) throw err(l.no, l.words.get(0) + " takes " + a + " operand(s), not " + n);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(op);
                for (int p = 0; p < n; p++) operand(b, l.words.get(p + 1), op, p, fn, l.no);
                instrs.add(b.toByteArray());
            }
            code.add(instrs);
        }

        // DataOutputStream writes ints big-endian. writeUTF prefixes a u16 byte length and fails
        // on strings longer than 65535 bytes. The layout is: imports, globals (name and index),
        // entry, 0, names, then functions (name, locals, count, each instruction prefixed by its
        // length).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(imports.size());
        for (String s : imports) out.writeUTF(s);
        out.writeInt(globals.size());
        for (int g = 0; g < globals.size(); g++) {
            out.writeUTF(globals.get(g));
            out.writeInt(g);
        }
        out.writeInt(entry);
        out.writeInt(0);
        out.writeInt(names.size());
        for (String s : names) out.writeUTF(s);
        out.writeInt(funcs.size());
        for (int i = 0; i < funcs.size(); i++) {
            out.writeUTF(funcs.get(i).name);
            out.writeInt(funcs.get(i).locals);
            out.writeInt(code.get(i).size());
            for (byte[] ins : code.get(i)) {
                out.writeInt(ins.length);
                out.write(ins);
            }
        }
        out.flush();
        // The leading slash is dropped so the path resolves under root.
        File dest = new File(root, path.startsWith("/") ? path.substring(1) : path);
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(dest)) {
            fo.write(bytes.toByteArray());
        }
        System.out.println(file + " -> " + dest.getPath() + " (" + funcs.size() + " functions)");
    }

    public static void main(String[] args) throws Exception {
        List<File> files = new ArrayList<>();
        if (args.length > 0) {
            for (String a : args) files.add(new File(a));
        } else {
            // listFiles returns null when the directory is missing. Sorting fixes the assembly
            // order.
            File[] all = new File("tools/scripts").listFiles((d, n) -> n.endsWith(".txt"));
            if (all == null) throw new RuntimeException("no tools/scripts directory (run from the project root)");
            Arrays.sort(all);
            files.addAll(Arrays.asList(all));
        }
        int failed = 0;
        for (File src : files) {
            try {
                // A fresh instance per file keeps pools and globals from carrying over. A
                // RuntimeException skips only this file. A read error is not one, so it ends the
                // run.
                new ScriptAsm().assemble(src);
            } catch (RuntimeException e) {
                System.err.println(e.getMessage());
                failed++;
            }
        }
        // The exit status is 1 if any file failed, after all files have been tried.
        if (failed > 0) System.exit(1);
    }
}
