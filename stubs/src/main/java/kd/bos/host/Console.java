// Stand-in for the platform, written from the project's calls.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

/** The start: reads commands from a file (first argument) or standard input and plays them on the host. */
public final class Console {
    private Console() { }

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        out.println("bec console: sql open child list set click item select filter link op confirm close show back view f7 cache reset quit");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            int mark = Host.log.size();
            IFormView before = null;
            try {
                before = Host.current();
                String r = run(line);
                if (r != null) out.print(r);
            } catch (Throwable e) {
                Throwable c = e;
                while (c.getCause() != null) c = c.getCause();
                out.println("error: " + c);
            }
            for (int i = mark; i < Host.log.size(); i++) out.println(Host.log.get(i));
            if (Host.current() != before) out.println("current: " + Host.name((FormView) Host.current()));
        }
    }

    /** "x" as text x, true/false as flags, the {...} value of "data" (the lists' preset filter) as a map, anything else as text. */
    private static Object value(String key, String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s.equals("true") || s.equals("false") ? (Object) Boolean.valueOf(s) : key.equals("data") && s.startsWith("{") ? JSON.parseObject(s) : s;
    }

    static String run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        IFormView v = Host.current();
        switch (w[0]) {
            case "sql":
                return Host.sql(rest) + " row(s) changed\n";
            case "open":
            case "child":
            case "list":
                Map<String, Object> p = new LinkedHashMap<>();
                for (String x : Arrays.copyOfRange(a, 1, a.length))
                    if (x.contains("=")) p.put(x.substring(0, x.indexOf('=')), value(x.substring(0, x.indexOf('=')), x.substring(x.indexOf('=') + 1)));
                    else p.put("pkId", x);
                if (w[0].equals("open")) Host.open(a[0], p);
                else if (w[0].equals("child")) Host.child(v, a[0], p);
                else Host.list(a[0], p);
                return null;
            case "set":
                String[] f = rest.split("\\s+", 2);
                String value = f.length > 1 && !f[1].equals("null") ? f[1] : null;
                int at = f[0].indexOf('@');
                if (at > 0) Host.set(v, f[0].substring(0, at), value, Integer.parseInt(f[0].substring(at + 1)));
                else Host.set(v, f[0], value);
                return null;
            case "click":
                Host.click(v, a[0]);
                return null;
            case "item":
                Host.item(v, a[0]);
                return null;
            case "select":
                Host.select(v, Arrays.stream(a).mapToInt(Integer::parseInt).toArray());
                return null;
            case "filter":
                if (a.length == 0) Host.filter(v, null, null, null);
                else Host.filter(v, a[0], a[1], rest.split("\\s+", 3)[2]);
                return null;
            case "link":
                Host.link(v, Integer.parseInt(a[0]), a.length > 1 ? a[1] : "number");
                return null;
            case "op":
                return "result: " + Host.op(v, a[0]) + "\n";
            case "confirm":
                Host.confirm(v, a[0].startsWith("y"));
                return null;
            case "close":
                Host.close(v);
                return null;
            case "show":
                return Host.show(v);
            case "back":
                Host.back();
                return null;
            case "view":
                return Host.use(a[0]) == null ? "no open view " + a[0] + "\n" : null;
            case "f7":
                Host.f7(v, a[0]);
                return null;
            case "cache":
                DistributeSessionlessCache c = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null);
                if (a.length > 1) c.put(a[0], rest.split("\\s+", 2)[1]);
                return a[0] + " = " + c.get(a[0]) + "\n";
            case "reset":
                Host.reset();
                return null;
            default:
                return "unknown command " + w[0] + "\n";
        }
    }
}
