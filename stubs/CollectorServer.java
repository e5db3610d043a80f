package stubs;

// A stand-in for the ERP's collector REST service (tangram/collector/*), for runs and tests of the
// collector app. It follows ../shared/server-contract.md: the 39 endpoints under
// /tangram/collector/<endpoint>, the {"count":N,"rows":[...]} envelope, plain "OK" and id answers,
// XML bodies of the three POSTs read with a real XML parser. All state is in memory, loaded from a
// plain-text seed file (stubs/seed.txt); writes change it and later reads show the change.
// JDK only. Run: java stubs/CollectorServer.java <port> <seed file>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class CollectorServer {

    static final String PREFIX = "/tangram/collector/";
    static final String WARN = "tangram.services.ExceptionWarning: ";
    static final Set<String> POSTS = new HashSet<String>(Arrays.asList("import.doc", "rsmove.record.save", "skl.record.save"));
    static final Set<String> INT_KEYS = new HashSet<String>(Arrays.asList("r", "v1", "v2", "a", "qt", "qa", "rowscount", "exp", "percent", "weight"));
    static final Set<String> DATE_COLS = new HashSet<String>(Arrays.asList("made", "expire"));

    /** Seed tables and live state: table name -> rows (column -> value; absent = no value). */
    private final Map<String, List<Map<String, String>>> db = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Map<String, String> imported = new HashMap<String, String>();
    private final Set<String> ids = new HashSet<String>();
    private int seq = 1000;
    private int docNo = 900;
    private HttpServer http;
    private ExecutorService pool;

    /** A refusal: HTTP status and body. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }
    static Fail warn(String m) { return new Fail(409, WARN + m); }
    static Fail bad(String m) { return new Fail(400, m); }
    static Fail missing(String m) { return new Fail(404, m); }

    // ===== public API ==========================================================================

    public static CollectorServer start(int port, File seed) throws Exception {
        CollectorServer s = new CollectorServer();
        s.load(seed);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "collector-stub"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        final CollectorServer me = s;
        s.http.createContext("/", ex -> me.handle(ex));
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The XML body that import.doc stored for this document id, or null. */
    public synchronized String importedDoc(String id) { return imported.get(id); }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/CollectorServer.java <port> <seed file>");
            System.exit(2);
        }
        CollectorServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CollectorServer listening on http://127.0.0.1:" + s.port() + PREFIX + " (seed " + args[1] + ")");
    }

    // ===== HTTP ================================================================================

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        String type = "text/plain; charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX) || path.length() == PREFIX.length() || path.indexOf('/', PREFIX.length()) >= 0)
                throw missing("Neznáma služba " + path);
            String ep = path.substring(PREFIX.length());
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            byte[] in = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            boolean post = POSTS.contains(ep);
            if (!(post ? "POST" : "GET").equals(method))
                throw new Fail(405, "Služba " + ep + " neprijíma metódu " + method);
            synchronized (this) {
                body = call(ep, p, in);
            }
            if (body.startsWith("{")) type = "application/json; charset=UTF-8";
        } catch (Fail f) {
            code = f.code;
            body = f.getMessage();
        } catch (Exception e) {
            code = 500;
            body = "Chyba servera: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Query parameters; a bare name (no '=') and an empty value both give null. */
    static Map<String, String> params(String q) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) return m;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), "UTF-8");
            String v = i < 0 ? null : URLDecoder.decode(part.substring(i + 1), "UTF-8");
            m.put(k, v == null || v.isEmpty() ? null : v);
        }
        return m;
    }

    static String need(Map<String, String> p, String k) throws Fail {
        String v = p.get(k);
        if (v == null) throw bad("Chýba parameter " + k);
        return v;
    }

    private String call(String ep, Map<String, String> p, byte[] in) throws Fail {
        String client = p.get("client") == null ? "COLLECTOR.?" : p.get("client");
        switch (ep) {
            case "items": return items();
            case "barcodes": return barcodes();
            case "stores": return codeNames("stores", "a");
            case "centres": return codeNames("centres", null);
            case "contracts": return codeNames("contracts", null);
            case "calctags": return codeNames("calctags", null);
            case "barcode.assign": return barcodeAssign(need(p, "barcode"), need(p, "item"), p.get("packing"));
            case "location.assign": return locationAssign(need(p, "item"), p.get("location"));
            case "item.details": return itemDetails(need(p, "code"));
            case "templ.heads": return templHeads(need(p, "type"), client);
            case "templ.rows": return templRows(p.get("type"), need(p, "id"));
            case "templ.lock": return templLock(p.get("type"), need(p, "id"), client);
            case "templ.unlock": templ(p.get("type"), need(p, "id")).remove("lock"); return "OK";
            case "import.doc": return importDoc(in);
            case "skl.docs": return sklDocs(p.get("rsfilter"));
            case "skl.info": { Map<String, String> d = doc(need(p, "id")); return d.get("doc") + "|" + d.get("cat") + "|" + d.get("status"); }
            case "skl.rows": return sklRows(need(p, "id"), p.get("orderType"));
            case "skl.records": return sklRecords(need(p, "id"));
            case "skl.record.save": return sklRecordSave(in);
            case "skl.record.delete": return sklRecordDelete(need(p, "id"));
            case "skl.records.delete": return sklRecordsDelete(need(p, "id"));
            case "skl.doc.storaging": return sklStoraging(need(p, "id"));
            case "skl.doc.done": return sklDone(need(p, "id"));
            case "skl.place.items": return placeItems(p.get("place"));
            case "skl.places.free": return placesFree(p.get("store"));
            case "skl.places.in": return placesIn(p.get("store"), need(p, "code"));
            case "skl.places.out": return placesOut(p.get("store"), need(p, "code"));
            case "rsmove.docs": return moveDocs();
            case "rsmove.rows": return moveRows(need(p, "id"), p.get("orderType"));
            case "rsmove.create.doc": return moveCreate(client);
            case "rsmove.delete.doc": return moveDelete(need(p, "id"));
            case "rsmove.record.save": return moveSave(in);
            case "rsmove.update.row": return moveUpdateRow(need(p, "id"), p.get("place"));
            case "rsmove.finish.doc": return moveFinish(need(p, "id"));
            case "sn.docs": return snDocs(p.get("snfilter"));
            case "sn.rows": return snRowsJson(need(p, "id"), p.get("orderType"));
            case "sn.list": return snList(need(p, "id"), need(p, "code"), p.get("pv"));
            case "sn.attach": return snAttach(p.get("id"), p.get("code"), p.get("pv"), p.get("sn"));
            case "sn.detach": return snDetach(need(p, "id"), need(p, "code"), p.get("pv"), need(p, "sn"));
            default: throw missing("Neznáma služba " + ep);
        }
    }

    // ===== master data =========================================================================

    private String items() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> i : T("items"))
            out.add(o("c", i.get("c"), "n", i.get("n"), "p", i.get("p"), "u", i.get("u"), "u1", i.get("u1"), "v1", i.get("v1"),
                    "u2", i.get("u2"), "v2", i.get("v2"), "l", i.get("l"), "f", i.get("f"), "b", mainBarcode(i.get("c"))));
        return json(out);
    }

    private String barcodes() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> b : T("barcodes")) {
            String pk = b.get("p");
            out.add(o("c", b.get("c"), "b", b.get("b"), "m", b.get("m") != null ? "1" : null, "p", "A".equals(pk) || "B".equals(pk) ? pk : null));
        }
        return json(out);
    }

    private String codeNames(String table, String extra) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : T(table)) out.add(o("c", r.get("c"), "n", r.get("n"), extra, extra == null ? null : r.get(extra)));
        return json(out);
    }

    private String barcodeAssign(String barcode, String code, String packing) throws Fail {
        item(code);
        if (packing != null && !"A".equals(packing) && !"B".equals(packing)) throw bad("Neplatné balenie " + packing);
        for (Map<String, String> b : T("barcodes"))
            if (code.equals(b.get("c")) && barcode.equals(b.get("b"))) { put(b, "p", packing); return "OK"; }
        T("barcodes").add(o("c", code, "b", barcode, "p", packing));
        return "OK";
    }

    private String locationAssign(String code, String location) throws Fail {
        put(item(code), "l", location);
        return "OK";
    }

    private String itemDetails(String code) {
        Map<String, String> i = find("items", "c", code);
        if (i == null) return "{\"count\":0}";
        boolean pck = intOf(i.get("v1")) > 0, pal = intOf(i.get("v2")) > 0;
        Map<String, String> r = o("name", i.get("n"), "partno", i.get("partno"), "barcode", mainBarcode(code), "unit", i.get("u"),
                "price", i.get("p"), "vat", i.get("vat"),
                "unitpack1", pck ? i.get("u1") : null, "pack1", pck ? i.get("v1") : null,
                "unitpack2", pal ? i.get("u2") : null, "pack2", pal ? i.get("v2") : null,
                "weight", i.get("weight"), "volume", i.get("volume"), "location", i.get("l"));
        BigDecimal stock = BigDecimal.ZERO;
        for (Map<String, String> l : where("stock", "code", code)) stock = stock.add(dec(l.get("quantity")));
        r.put("stock", fmt(stock));
        return json(one(r));
    }

    // ===== template requests ===================================================================

    private String templHeads(String type, String client) throws Fail {
        if (!Arrays.asList("OBP", "OBV", "EXT").contains(type)) throw bad("Neznámy typ požiadavky " + type);
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> t : T("templ")) {
            // A locked request is taken off the list for every client, its own locker too.
            if (type.equals(t.get("type")) && t.get("done") == null && t.get("lock") == null)
                out.add(o("id", t.get("id"), "doc", t.get("doc"), "store", t.get("store"), "notice", t.get("notice")));
        }
        return json(out);
    }

    private Map<String, String> templ(String type, String id) throws Fail {
        Map<String, String> t = find("templ", "id", id);
        if (t == null || (type != null && !type.equals(t.get("type")))) throw missing("Požiadavka " + (type == null ? "" : type + " ") + id + " neexistuje");
        return t;
    }

    private String templRows(String type, String id) throws Fail {
        Map<String, String> t = templ(type, id);
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        if (t.get("done") != null) return json(out);
        List<Map<String, String>> rows = where("templrows", "templ", id);
        sort(rows, "r", null);
        for (Map<String, String> r : rows)
            out.add(o("idrow", r.get("idrow"), "r", r.get("r"), "store", or(r.get("store"), t.get("store")), "code", r.get("code"),
                    "quantity", r.get("quantity"), "weight", or(r.get("weight"), "0"), "centre", r.get("centre"),
                    "contract", r.get("contract"), "calctag", r.get("calctag"), "notice", r.get("notice")));
        return json(out);
    }

    private String templLock(String type, String id, String client) throws Fail {
        Map<String, String> t = templ(type, id);
        if (t.get("done") != null) throw warn("Požiadavka " + t.get("doc") + " už bola spracovaná");
        String lock = t.get("lock");
        if (lock != null && !lock.equals(client)) throw warn("Požiadavku " + t.get("doc") + " už spracúva iný kolektor (" + lock + ")");
        t.put("lock", client);
        return "OK";
    }

    private String importDoc(byte[] in) throws Fail {
        Element root = parse(in, "doc");
        Map<String, String> h = kids(root);
        String id = h.get("id");
        if (id == null) throw bad("Doklad nemá id");
        String cat = h.get("category");
        if (cat == null || cat.length() != 1 || "ABCFG".indexOf(cat.charAt(0)) < 0) throw bad("Neplatná kategória dokladu " + cat);
        String store = h.get("store");
        if (store == null || find("stores", "c", store) == null) throw missing("Sklad " + store + " neexistuje");
        date(h.get("date"));
        if (h.get("docnum") != null) { try { Integer.parseInt(h.get("docnum")); } catch (NumberFormatException e) { throw bad("Neplatné číslo dokladu " + h.get("docnum")); } }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Element rs : elems(root, "rows"))
            for (Element r : elems(rs, "row")) rows.add(kids(r));
        if (rows.isEmpty()) throw bad("Doklad " + id + " nemá žiadne riadky");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> r = rows.get(i);
            item(r.get("item"));
            BigDecimal q = dec(r.get("quantity"));
            if (q == null || q.signum() == 0) throw bad("Riadok " + (i + 1) + " má nulové alebo chýbajúce množstvo");
            date(r.get("made"));
            date(r.get("expire"));
        }
        Map<String, String> t = h.get("type") == null ? null : templ(h.get("type"), id);
        imported.put(id, new String(in, StandardCharsets.UTF_8));
        if (t != null) {
            t.put("done", "1");
            t.remove("lock");
            for (Map<String, String> tr : where("templrows", "templ", id)) {
                BigDecimal used = BigDecimal.ZERO;
                for (Map<String, String> r : rows) if (tr.get("idrow").equals(r.get("idtempl"))) used = used.add(dec(r.get("quantity")));
                tr.put("used", fmt(used));
            }
        }
        return "OK";
    }

    // ===== stock documents (batching) ==========================================================

    private Map<String, String> doc(String id) throws Fail {
        Map<String, String> d = find("docs", "id", id);
        if (d == null) throw missing("Doklad " + id + " neexistuje");
        return d;
    }

    static boolean moveOrCorr(Map<String, String> d) { return "I".equals(d.get("cat")) || "J".equals(d.get("cat")); }

    /** Refuses changes of batching records on a document that is not open for batching. */
    private void batchable(Map<String, String> d) throws Fail {
        if (moveOrCorr(d)) throw warn("Doklad kategórie " + d.get("cat") + " nie je možné šaržovať");
        if ("3".equals(d.get("status"))) throw warn("Doklad " + d.get("doc") + " už je uzatvorený");
        if ("0".equals(d.get("status"))) throw warn("Doklad " + d.get("doc") + " ešte nie je pripravený");
    }

    private String sklDocs(String filter) {
        String st = "0".equals(filter) ? "1" : "1".equals(filter) ? "2" : "12";
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> d : T("docs"))
            if (!moveOrCorr(d) && d.get("status") != null && st.contains(d.get("status")))
                out.add(o("id", d.get("id"), "doc", d.get("doc"), "status", d.get("status"), "notice", d.get("notice")));
        return json(out);
    }

    private Map<String, String> row(String id) throws Fail {
        Map<String, String> r = find("rows", "id", id);
        if (r == null) throw missing("Riadok " + id + " neexistuje");
        return r;
    }

    private BigDecimal qz(String rowId) {
        BigDecimal s = BigDecimal.ZERO;
        for (Map<String, String> z : where("recs", "row", rowId)) s = s.add(dec(z.get("quantity")));
        return s;
    }

    /** The place a row is picked at or stored to: its first record's, else the first lot's, else the item location. */
    private String rowPlace(Map<String, String> r) {
        for (Map<String, String> z : where("recs", "row", r.get("id"))) if (z.get("place") != null) return z.get("place");
        List<Map<String, String>> lots = lots(r.get("store"), r.get("code"));
        return lots.isEmpty() ? itemVal(r.get("code"), "l") : lots.get(0).get("place");
    }

    private String sklRows(String id, String orderType) throws Fail {
        doc(id);
        List<Map<String, String>> rows = where("rows", "doc", id);
        final String ot = orderType == null ? "4" : orderType;
        final Map<String, String> key = new HashMap<String, String>();
        for (Map<String, String> r : rows) {
            String c = r.get("code");
            key.put(r.get("id"), "1".equals(ot) ? c : "2".equals(ot) ? itemVal(c, "n") : "3".equals(ot) ? itemVal(c, "l") : "4".equals(ot) ? rowPlace(r) : null);
        }
        rows.sort((a, b) -> { int c = cmp(key.get(a.get("id")), key.get(b.get("id"))); return c != 0 ? c : cmp(a.get("r"), b.get("r")); });
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : rows) {
            Map<String, String> m = o("id", r.get("id"), "r", r.get("r"), "store", r.get("store"), "code", r.get("code"),
                    "qr", fmt(dec(r.get("qr"))), "qz", fmt(qz(r.get("id"))), "notice", r.get("notice"), "e", r.get("e"), "exp", r.get("exp"));
            itemFields(m, r.get("code"));
            m.put("b", mainBarcode(r.get("code")));
            out.add(clean(m));
        }
        return json(out);
    }

    private String sklRecords(String rowId) throws Fail {
        row(rowId);
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> z : where("recs", "row", rowId))
            out.add(o("id", z.get("id"), "quantity", fmt(dec(z.get("quantity"))), "place", z.get("place"), "batch", z.get("batch"),
                    "made", z.get("made"), "expire", z.get("expire"), "sscc", z.get("sscc"), "notice", z.get("notice")));
        return json(out);
    }

    private String sklRecordSave(byte[] in) throws Fail {
        Map<String, String> x = kids(parse(in, "rec"));
        if (x.get("idr") == null) throw bad("Chýba idr");
        Map<String, String> r = row(x.get("idr"));
        batchable(doc(r.get("doc")));
        Map<String, String> it = item(x.get("item"));
        BigDecimal q = dec(x.get("quantity"));
        if (q == null) throw bad("Chýba množstvo");
        boolean receive = dec(r.get("qr")).signum() > 0;
        if (q.signum() != 0 && (q.signum() > 0) != receive)
            throw warn("Množstvo " + fmt(q) + " má opačné znamienko ako riadok " + r.get("r") + (receive ? " (príjem)" : " (výdaj)"));
        if (has(it, 'D') && x.get("place") == null) throw warn("Položka " + it.get("c") + " vyžaduje miesto");
        date(x.get("made"));
        date(x.get("expire"));
        Map<String, String> z;
        if (x.get("idz") != null) {
            z = find("recs", "id", x.get("idz"));
            if (z == null || !r.get("id").equals(z.get("row"))) throw missing("Záznam " + x.get("idz") + " v riadku " + r.get("id") + " neexistuje");
            z.clear();
        } else {
            z = new LinkedHashMap<String, String>();
            T("recs").add(z);
        }
        String id = x.get("idz") != null ? x.get("idz") : newId("Z");
        z.putAll(o("id", id, "row", r.get("id"), "code", it.get("c"), "quantity", fmt(q), "place", x.get("place"), "batch", x.get("batch"),
                "made", x.get("made"), "expire", x.get("expire"), "sscc", x.get("sscc"), "notice", x.get("notice")));
        return id;
    }

    private String sklRecordDelete(String id) throws Fail {
        Map<String, String> z = find("recs", "id", id);
        if (z != null) {
            batchable(doc(row(z.get("row")).get("doc")));
            T("recs").remove(z);
            return "OK";
        }
        Map<String, String> m = find("moves", "id", id);
        if (m == null) throw missing("Záznam " + id + " neexistuje");
        moveOpen(doc(m.get("doc")));
        T("moves").remove(m);
        return "OK";
    }

    private String sklRecordsDelete(String rowId) throws Fail {
        batchable(doc(row(rowId).get("doc")));
        T("recs").removeAll(where("recs", "row", rowId));
        return "OK";
    }

    private String sklStoraging(String id) throws Fail {
        Map<String, String> d = doc(id);
        if (moveOrCorr(d)) throw warn("Doklad kategórie " + d.get("cat") + " nie je možné šaržovať");
        String s = d.get("status");
        if ("3".equals(s)) throw warn("Doklad " + d.get("doc") + " už je uzatvorený");
        if ("0".equals(s)) throw warn("Doklad " + d.get("doc") + " ešte nie je pripravený");
        d.put("status", "2");
        return "OK";
    }

    private String sklDone(String id) throws Fail {
        Map<String, String> d = doc(id);
        if (moveOrCorr(d)) throw warn("Doklad kategórie " + d.get("cat") + " nie je možné šaržovať");
        if ("3".equals(d.get("status"))) throw warn("Doklad " + d.get("doc") + " už je uzatvorený");
        if (!"2".equals(d.get("status"))) throw warn("Doklad " + d.get("doc") + " nie je v stave zaskladňovania");
        for (Map<String, String> r : where("rows", "doc", id))
            for (Map<String, String> z : where("recs", "row", r.get("id"))) {
                BigDecimal q = dec(z.get("quantity"));
                if (z.get("place") == null || q.signum() == 0) continue;
                String code = or(z.get("code"), r.get("code"));
                if (q.signum() > 0) addStock(r.get("store"), z.get("place"), code, z.get("batch"), z.get("made"), z.get("expire"), q);
                else takeStock(r.get("store"), z.get("place"), code, z.get("batch"), z.get("made"), z.get("expire"), q.negate());
            }
        d.put("status", "3");
        return "OK";
    }

    // ===== places and stock ====================================================================

    /** Lots of an item with quantity > 0 (store null = all stores), in picking order (FEFO). */
    private List<Map<String, String>> lots(String store, String code) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (Map<String, String> s : where("stock", "code", code))
            if ((store == null || store.equals(s.get("store"))) && dec(s.get("quantity")).signum() > 0) l.add(s);
        l.sort((a, b) -> {
            int c = cmp(a.get("expire"), b.get("expire"));
            if (c == 0) c = cmp(a.get("made"), b.get("made"));
            return c != 0 ? c : cmp(a.get("place"), b.get("place"));
        });
        return l;
    }

    private Map<String, String> lot(String store, String place, String code, String batch, String made, String expire) {
        for (Map<String, String> s : T("stock"))
            if (eq(store, s.get("store")) && eq(place, s.get("place")) && eq(code, s.get("code")) && eq(batch, s.get("batch"))
                    && eq(made, s.get("made")) && eq(expire, s.get("expire"))) return s;
        return null;
    }

    private void addStock(String store, String place, String code, String batch, String made, String expire, BigDecimal q) {
        Map<String, String> s = lot(store, place, code, batch, made, expire);
        if (s == null) T("stock").add(s = o("store", store, "place", place, "code", code, "batch", batch, "made", made, "expire", expire, "quantity", "0"));
        BigDecimal n = dec(s.get("quantity")).add(q);
        if (n.signum() == 0) T("stock").remove(s); else s.put("quantity", fmt(n));
    }

    /** Takes q from the matching lot; without one, from the place's lots of the item in FEFO order; the rest goes negative. */
    private void takeStock(String store, String place, String code, String batch, String made, String expire, BigDecimal q) {
        if (lot(store, place, code, batch, made, expire) == null)
            for (Map<String, String> s : lots(store, code)) {
                if (q.signum() <= 0) return;
                if (!place.equals(s.get("place"))) continue;
                BigDecimal t = q.min(dec(s.get("quantity")));
                addStock(store, place, code, s.get("batch"), s.get("made"), s.get("expire"), t.negate());
                q = q.subtract(t);
            }
        if (q.signum() > 0) addStock(store, place, code, batch, made, expire, q.negate());
    }

    private String placeName(String place) {
        Map<String, String> p = find("places", "place", place);
        return p == null ? null : p.get("name");
    }

    private String placeItems(String place) {
        Map<String, BigDecimal> sum = new HashMap<String, BigDecimal>();
        List<String[]> keys = new ArrayList<String[]>();
        for (Map<String, String> s : where("stock", "place", place)) {
            String k = s.get("store") + "\t" + s.get("code");
            if (!sum.containsKey(k)) { sum.put(k, BigDecimal.ZERO); keys.add(new String[]{s.get("store"), s.get("code"), k}); }
            sum.put(k, sum.get(k).add(dec(s.get("quantity"))));
        }
        keys.sort((a, b) -> { int c = cmp(a[0], b[0]); return c != 0 ? c : cmp(a[1], b[1]); });
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (String[] k : keys)
            if (sum.get(k[2]).signum() != 0)
                out.add(o("store", k[0], "code", k[1], "name", itemVal(k[1], "n"), "unit", itemVal(k[1], "u"), "quantity", fmt(sum.get(k[2]))));
        return json(out);
    }

    private String placesFree(String store) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> p : T("places")) {
            if (store != null && !store.equals(p.get("store"))) continue;
            boolean empty = true;
            for (Map<String, String> s : where("stock", "place", p.get("place"))) if (dec(s.get("quantity")).signum() != 0) empty = false;
            if (empty) out.add(o("place", p.get("place"), "name", p.get("name")));
        }
        sort(out, "place", null);
        return json(out);
    }

    private String placesIn(String store, String code) {
        Map<String, BigDecimal> sum = new LinkedHashMap<String, BigDecimal>();
        for (Map<String, String> s : where("stock", "code", code))
            if (store == null || store.equals(s.get("store"))) {
                BigDecimal v = sum.get(s.get("place"));
                sum.put(s.get("place"), (v == null ? BigDecimal.ZERO : v).add(dec(s.get("quantity"))));
            }
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, BigDecimal> e : sum.entrySet())
            if (e.getValue().signum() > 0) out.add(o("place", e.getKey(), "name", placeName(e.getKey()), "quantity", fmt(e.getValue())));
        sort(out, "place", null);
        return json(out);
    }

    private String placesOut(String store, String code) {
        LocalDate today = LocalDate.now();
        Map<String, Map<String, String>> by = new LinkedHashMap<String, Map<String, String>>();
        for (Map<String, String> s : lots(store, code)) {
            String k = s.get("place") + "\t" + s.get("batch") + "\t" + s.get("made") + "\t" + s.get("expire");
            Map<String, String> m = by.get(k);
            if (m == null) {
                String pct = "100";
                if (s.get("expire") != null) {
                    LocalDate exp = LocalDate.parse(s.get("expire"));
                    LocalDate made = s.get("made") != null ? LocalDate.parse(s.get("made")) : exp.minusDays(365);
                    long total = Math.max(1, ChronoUnit.DAYS.between(made, exp));
                    long pc = (long) Math.floor(ChronoUnit.DAYS.between(today, exp) * 100.0 / total);
                    pct = Long.toString(Math.max(-999, Math.min(999, pc)));
                }
                by.put(k, m = o("place", s.get("place"), "name", placeName(s.get("place")), "quantity", "0", "batch", s.get("batch"),
                        "made", s.get("made"), "expire", s.get("expire"), "percent", pct));
            }
            m.put("quantity", fmt(dec(m.get("quantity")).add(dec(s.get("quantity")))));
        }
        return json(new ArrayList<Map<String, String>>(by.values()));
    }

    // ===== stock moves (category I) ============================================================

    private void moveOpen(Map<String, String> d) throws Fail {
        if (!"I".equals(d.get("cat")) || !"0".equals(d.get("status")))
            throw warn("Doklad " + d.get("doc") + " nie je rozpracovaný doklad presunu (" + d.get("cat") + "|" + d.get("status") + ")");
    }

    private String moveDocs() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> d : T("docs"))
            if ("I".equals(d.get("cat")) && "0".equals(d.get("status")))
                out.add(o("id", d.get("id"), "doc", d.get("doc"), "creator", d.get("creator"),
                        "rowscount", Integer.toString(where("moves", "doc", d.get("id")).size()), "notice", d.get("notice")));
        return json(out);
    }

    private String moveRows(String id, String orderType) throws Fail {
        doc(id);
        List<Map<String, String>> rows = where("moves", "doc", id);
        final String k = "1".equals(orderType) ? "code" : "3".equals(orderType) ? "place_out" : "2".equals(orderType) ? "name" : "r";
        rows.sort((a, b) -> {
            int c = "name".equals(k) ? cmp(itemVal(a.get("code"), "n"), itemVal(b.get("code"), "n")) : cmp(a.get(k), b.get(k));
            return c != 0 ? c : cmp(a.get("r"), b.get("r"));
        });
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : rows) {
            Map<String, String> m = o("id", r.get("id"), "r", r.get("r"), "quantity", fmt(dec(r.get("quantity"))), "store", r.get("store"),
                    "place_out", r.get("place_out"), "place_in", r.get("place_in"), "batch", r.get("batch"), "made", r.get("made"),
                    "expire", r.get("expire"), "notice", r.get("notice"), "code", r.get("code"), "e", r.get("e"));
            itemFields(m, r.get("code"));
            out.add(clean(m));
        }
        return json(out);
    }

    private String moveCreate(String client) {
        String id = newId("D");
        T("docs").add(o("id", id, "doc", String.format("PRE %04d", ++docNo), "cat", "I", "status", "0",
                "creator", client.startsWith("COLLECTOR.") ? client.substring(10) : client));
        return id;
    }

    private String moveDelete(String id) throws Fail {
        Map<String, String> d = doc(id);
        moveOpen(d);
        if (!where("moves", "doc", id).isEmpty()) throw warn("Doklad " + d.get("doc") + " obsahuje záznamy, nie je možné ho zmazať");
        T("docs").remove(d);
        return "OK";
    }

    private String moveSave(byte[] in) throws Fail {
        Map<String, String> x = kids(parse(in, "rec"));
        if (x.get("idh") == null) throw bad("Chýba idh");
        Map<String, String> d = doc(x.get("idh"));
        moveOpen(d);
        Map<String, String> it = item(x.get("item"));
        BigDecimal q = dec(x.get("quantity"));
        if (q == null || q.signum() < 0) throw bad("Neplatné množstvo " + x.get("quantity"));
        String out = x.get("place_out");
        if (out == null) throw bad("Chýba pôvodné miesto (place_out)");
        date(x.get("made"));
        date(x.get("expire"));
        Map<String, String> r = null;
        if (x.get("idz") != null) {
            r = find("moves", "id", x.get("idz"));
            if (r == null || !d.get("id").equals(r.get("doc"))) throw missing("Záznam " + x.get("idz") + " v doklade " + d.get("doc") + " neexistuje");
        }
        String store = null;
        for (Map<String, String> s : lots(null, it.get("c"))) if (out.equals(s.get("place"))) { store = s.get("store"); break; }
        if (store == null && find("places", "place", out) != null) store = find("places", "place", out).get("store");
        if (store == null) store = r != null ? r.get("store") : mainStore();
        String id, rn;
        if (r != null) { id = r.get("id"); rn = r.get("r"); r.clear(); }
        else {
            id = newId("Z");
            int max = 0;
            for (Map<String, String> m : where("moves", "doc", d.get("id"))) max = Math.max(max, intOf(m.get("r")));
            rn = Integer.toString(max + 1);
            T("moves").add(r = new LinkedHashMap<String, String>());
        }
        r.putAll(o("id", id, "doc", d.get("id"), "r", rn, "store", store, "code", it.get("c"), "quantity", fmt(q), "place_out", out,
                "place_in", x.get("place_in"), "batch", x.get("batch"), "made", x.get("made"), "expire", x.get("expire"), "notice", x.get("notice")));
        return id;
    }

    private String moveUpdateRow(String id, String place) throws Fail {
        Map<String, String> r = find("moves", "id", id);
        if (r == null) throw missing("Záznam " + id + " neexistuje");
        moveOpen(doc(r.get("doc")));
        if (place == null) throw bad("Chýba cieľové miesto");
        if (place.equals(r.get("place_out"))) throw warn("Cieľové miesto " + place + " je rovnaké ako pôvodné");
        r.put("place_in", place);
        return "OK";
    }

    private String moveFinish(String id) throws Fail {
        Map<String, String> d = doc(id);
        moveOpen(d);
        List<Map<String, String>> rows = where("moves", "doc", id);
        for (Map<String, String> r : rows)
            if (r.get("place_in") == null || r.get("place_out") == null)
                throw warn("Záznam r." + r.get("r") + " (" + r.get("code") + ") nemá pôvodné alebo cieľové miesto");
        for (Map<String, String> r : rows) {
            BigDecimal q = dec(r.get("quantity"));
            takeStock(r.get("store"), r.get("place_out"), r.get("code"), r.get("batch"), r.get("made"), r.get("expire"), q);
            addStock(r.get("store"), r.get("place_in"), r.get("code"), r.get("batch"), r.get("made"), r.get("expire"), q);
        }
        d.put("status", "3");
        return "OK";
    }

    // ===== serial numbers ======================================================================

    /** The document's SN-tracked rows grouped by (code, pv): code, name, qt, qa, pv, r (first row number). */
    private List<Map<String, String>> snRows(String docId) {
        Map<String, Map<String, String>> by = new LinkedHashMap<String, Map<String, String>>();
        List<Map<String, String>> rows = where("rows", "doc", docId);
        sort(rows, "r", null);
        for (Map<String, String> r : rows) {
            if (!"1".equals(itemVal(r.get("code"), "sn"))) continue;
            String k = r.get("code") + "\t" + r.get("pv");
            Map<String, String> m = by.get(k);
            if (m == null) {
                int qa = 0;
                for (Map<String, String> s : where("sns", "doc", docId)) if (eq(s.get("code"), r.get("code")) && eq(s.get("pv"), r.get("pv"))) qa++;
                by.put(k, m = o("code", r.get("code"), "name", itemVal(r.get("code"), "n"), "qt", "0", "qa", Integer.toString(qa), "pv", r.get("pv"), "r", r.get("r")));
            }
            m.put("qt", Integer.toString(intOf(m.get("qt")) + dec(r.get("qr")).abs().intValue()));
        }
        return new ArrayList<Map<String, String>>(by.values());
    }

    private String snDocs(String filter) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> d : T("docs")) {
            if (moveOrCorr(d)) continue;
            List<Map<String, String>> rows = snRows(d.get("id"));
            if (rows.isEmpty()) continue;
            int qt = 0, qa = 0;
            for (Map<String, String> r : rows) { qt += intOf(r.get("qt")); qa += intOf(r.get("qa")); }
            if ("1".equals(filter) && qa >= qt) continue;
            out.add(o("id", d.get("id"), "doc", d.get("doc"), "notice", d.get("notice"), "qt", Integer.toString(qt), "qa", Integer.toString(qa)));
        }
        return json(out);
    }

    private String snRowsJson(String id, String orderType) throws Fail {
        doc(id);
        List<Map<String, String>> rows = snRows(id);
        final String k = "0".equals(orderType) ? "code" : "1".equals(orderType) ? "name" : "r";
        rows.sort((a, b) -> { int c = cmp(a.get(k), b.get(k)); return c != 0 ? c : cmp(a.get("r"), b.get("r")); });
        return json(rows);
    }

    private String snList(String id, String code, String pv) throws Fail {
        doc(id);
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> s : where("sns", "doc", id))
            if (code.equals(s.get("code")) && eq(pv, s.get("pv"))) out.add(o("sn", s.get("sn")));
        return json(out);
    }

    private String snAttach(String id, String code, String pv, String sn) throws Fail {
        Map<String, String> d = id == null ? null : find("docs", "id", id);
        if (d == null) throw warn("Doklad " + id + " neexistuje");
        if (moveOrCorr(d)) throw warn("Doklad kategórie " + d.get("cat") + " nie je vhodný pre výrobné čísla");
        if (sn == null) throw warn("Výrobné číslo je prázdne");
        Map<String, String> row = null;
        for (Map<String, String> r : snRows(id)) if (eq(code, r.get("code")) && eq(pv, r.get("pv"))) row = r;
        if (row == null) throw warn("Položka " + code + (pv == null ? "" : " (" + pv + ")") + " nie je v doklade " + d.get("doc"));
        for (Map<String, String> s : where("sns", "doc", id))
            if (sn.equals(s.get("sn"))) throw warn("Výrobné číslo " + sn + " už je v doklade " + d.get("doc") + " priradené");
        if (intOf(row.get("qa")) >= intOf(row.get("qt"))) throw warn("Položka " + code + " už má priradené všetky výrobné čísla");
        String sid = newId("S");
        T("sns").add(o("id", sid, "doc", id, "code", code, "pv", pv, "sn", sn));
        return sid;
    }

    private String snDetach(String id, String code, String pv, String sn) throws Fail {
        doc(id);
        for (Iterator<Map<String, String>> i = T("sns").iterator(); i.hasNext(); ) {
            Map<String, String> s = i.next();
            if (id.equals(s.get("doc")) && code.equals(s.get("code")) && eq(pv, s.get("pv")) && sn.equals(s.get("sn"))) { i.remove(); return "OK"; }
        }
        throw missing("Výrobné číslo " + sn + " nie je priradené k položke " + code + " v doklade " + id);
    }

    // ===== data helpers ========================================================================

    private List<Map<String, String>> T(String table) {
        List<Map<String, String>> l = db.get(table);
        if (l == null) db.put(table, l = new ArrayList<Map<String, String>>());
        return l;
    }

    private Map<String, String> find(String table, String key, String val) {
        if (val != null) for (Map<String, String> m : T(table)) if (val.equals(m.get(key))) return m;
        return null;
    }

    private List<Map<String, String>> where(String table, String key, String val) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : T(table)) if (val != null && val.equals(m.get(key))) l.add(m);
        return l;
    }

    private Map<String, String> item(String code) throws Fail {
        Map<String, String> i = find("items", "c", code);
        if (i == null) throw missing("Položka " + code + " neexistuje");
        return i;
    }

    private String itemVal(String code, String key) {
        Map<String, String> i = find("items", "c", code);
        return i == null ? null : i.get(key);
    }

    static boolean has(Map<String, String> item, char flag) { return item.get("f") != null && item.get("f").indexOf(flag) >= 0; }

    /** Adds the item keys that skl.rows and rsmove.rows share. */
    private void itemFields(Map<String, String> m, String code) {
        Map<String, String> i = find("items", "c", code);
        if (i == null) return;
        for (String k : new String[]{"f", "name", "u", "u1", "v1", "u2", "v2"}) m.put(k, i.get("name".equals(k) ? "n" : k));
    }

    private String mainBarcode(String code) {
        for (Map<String, String> b : T("barcodes")) if (code.equals(b.get("c")) && b.get("m") != null) return b.get("b");
        return null;
    }

    private String mainStore() {
        for (Map<String, String> s : T("stores")) if (intOf(s.get("a")) > 0) return s.get("c");
        return "SKL";
    }

    private String newId(String prefix) {
        String id;
        do { id = prefix + (++seq); } while (!ids.add(id));
        return id;
    }

    /** Builds a row from key/value pairs, leaving out null and empty values. */
    static Map<String, String> o(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i] != null && kv[i + 1] != null && !kv[i + 1].isEmpty()) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, String> clean(Map<String, String> m) {
        m.values().removeIf(v -> v == null || v.isEmpty());
        return m;
    }

    static void put(Map<String, String> m, String k, String v) { if (v == null || v.isEmpty()) m.remove(k); else m.put(k, v); }

    static List<Map<String, String>> one(Map<String, String> m) {
        List<Map<String, String>> l = new ArrayList<Map<String, String>>();
        l.add(m);
        return l;
    }

    static String or(String a, String b) { return a != null ? a : b; }

    static boolean eq(String a, String b) { return a == null || a.isEmpty() ? b == null || b.isEmpty() : a.equals(b); }

    static int intOf(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static BigDecimal dec(String s) {
        if (s == null) return null;
        try { return new BigDecimal(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return null; }
    }

    static String fmt(BigDecimal b) { return b == null ? null : b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString(); }

    static void date(String s) throws Fail {
        if (s == null) return;
        try { LocalDate.parse(s); } catch (Exception e) { throw bad("Neplatný dátum " + s); }
    }

    /** Compares nulls last, numbers as numbers, other text as text. */
    static int cmp(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        BigDecimal x = a.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(a) : null, y = b.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(b) : null;
        if (x != null && y != null) return x.compareTo(y);
        return a.compareTo(b);
    }

    static void sort(List<Map<String, String>> l, final String k1, final String k2) {
        l.sort((a, b) -> { int c = cmp(a.get(k1), b.get(k1)); return c != 0 || k2 == null ? c : cmp(a.get(k2), b.get(k2)); });
    }

    // ===== JSON and XML ========================================================================

    /** The list envelope: count first, rows only when count > 0; values are strings, ints of INT_KEYS numbers. */
    static String json(List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder("{\"count\":").append(rows.size());
        if (!rows.isEmpty()) {
            sb.append(",\"rows\":[");
            for (int i = 0; i < rows.size(); i++) {
                sb.append(i > 0 ? ",{" : "{");
                boolean first = true;
                for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
                    if (e.getValue() == null) continue;
                    if (!first) sb.append(',');
                    first = false;
                    str(sb, e.getKey());
                    sb.append(':');
                    if (INT_KEYS.contains(e.getKey()) && e.getValue().matches("-?(0|[1-9]\\d{0,8})")) sb.append(e.getValue());
                    else str(sb, e.getValue());
                }
                sb.append('}');
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    static Element parse(byte[] in, String root) throws Fail {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            try { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) { }
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) { }
                public void error(SAXParseException e) throws SAXParseException { throw e; }
                public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
            });
            Element e = b.parse(new ByteArrayInputStream(in)).getDocumentElement();
            if (!root.equals(e.getTagName())) throw bad("Očakáva sa XML s koreňom <" + root + ">, prišlo <" + e.getTagName() + ">");
            return e;
        } catch (Fail x) {
            throw x;
        } catch (Exception x) {
            throw bad("Chybné XML: " + x.getMessage());
        }
    }

    /** Direct child elements as name -> text; empty elements are left out (missing means empty). */
    static Map<String, String> kids(Element e) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !n.getTextContent().isEmpty() && ((Element) n).getElementsByTagName("*").getLength() == 0)
                m.put(((Element) n).getTagName(), n.getTextContent());
        return m;
    }

    static List<Element> elems(Element e, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(((Element) n).getTagName())) l.add((Element) n);
        return l;
    }

    // ===== seed ================================================================================

    /** Reads [section] blocks: a header line of column names, then rows, cells split by '|'; '' or '-' = no value. */
    private void load(File seed) throws IOException {
        LocalDate today = LocalDate.now();
        String section = null;
        String[] cols = null;
        int n = 0;
        for (String raw : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            if (s.startsWith("[") && s.endsWith("]")) { section = s.substring(1, s.length() - 1).trim(); cols = null; T(section); continue; }
            if (section == null) throw new IOException(seed + ":" + n + ": row outside a [section]");
            String[] v = s.split("\\|", -1);
            if (cols == null) { cols = v; for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim(); continue; }
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (int i = 0; i < cols.length && i < v.length; i++) {
                String x = v[i].trim();
                if (x.isEmpty() || x.equals("-")) continue;
                if (DATE_COLS.contains(cols[i]) && x.matches("[+-]\\d+")) x = today.plusDays(Integer.parseInt(x.replace("+", ""))).toString();
                m.put(cols[i], x);
            }
            T(section).add(m);
        }
        for (String t : new String[]{"rows", "moves", "templrows", "stock", "barcodes", "recs"})
            for (Map<String, String> m : T(t)) {
                String c = m.containsKey("code") ? m.get("code") : m.get("c");
                if (c != null && find("items", "c", c) == null) throw new IOException("seed: unknown item " + c + " in [" + t + "]");
            }
        String[][] keyed = {{"docs", "id"}, {"rows", "id"}, {"recs", "id"}, {"moves", "id"}, {"sns", "id"}, {"templ", "id"}, {"templrows", "idrow"}};
        for (String[] k : keyed)
            for (Map<String, String> m : T(k[0]))
                if (m.get(k[1]) == null || !ids.add(m.get(k[1]))) throw new IOException("seed: missing or duplicate id " + m.get(k[1]) + " in [" + k[0] + "]");
        for (String t : new String[]{"items", "stores", "centres", "contracts", "calctags"}) {
            Set<String> seen = new HashSet<String>();
            for (Map<String, String> m : T(t)) if (!seen.add(m.get("c"))) throw new IOException("seed: duplicate code " + m.get("c") + " in [" + t + "]");
        }
    }
}
