/*
 * Stand-in for the platform server's core endpoints: the hot-fix patch list (/v2/util/hotUpdate) with the patch
 * files it names, the report log (/v2/report/log) and the MSA package certificate (/v2/info/getPackageCert).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * /v2/report/log below checks only that log_type and content are present; neither is kept, so a
 * test cannot read reports back.
 */
public class CoreRoutes {
    private static final String PATCHES = "core.patches";
    private static final String REMOVE_PATCH = "core.removePatch";
    private static final String CERT = "core.packageCert";

    public static void register(PlatformServer s) {
        s.state.put(PATCHES, new CopyOnWriteArrayList<String[]>());
        s.state.put(REMOVE_PATCH, Boolean.FALSE);
        s.route("/v2/util/hotUpdate", req -> hotUpdate(s));
        s.route("/v2/report/log", req -> {
            if (req.param("log_type").isEmpty() || req.param("content").isEmpty()) {
                return PlatformServer.fail("400", "log_type and content are required");
            }
            return PlatformServer.ok("{}");
        });
        s.route("/v2/info/getPackageCert", req -> {
            Object cert = s.state.get(CERT);
            if (cert == null) {
                return PlatformServer.fail("404", "no certificate for this package");
            }
            JsonObject data = new JsonObject();
            data.addProperty("content", (String) cert);
            return PlatformServer.ok(data.toString());
        });
    }

    /** Adds a patch to the list /v2/util/hotUpdate hands out; its file is served at /files/hotfix/NAME. */
    public static void putPatch(String fileName, byte[] bytes) throws Exception {
        PlatformServer s = PlatformServer.get();
        String path = "/files/hotfix/" + fileName;
        s.putFile(path, bytes);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        // A patch whose file name is already listed replaces the old entry, so the answer lists
        // each name once.
        patches(s).removeIf(p -> p[0].equals(fileName));
        patches(s).add(new String[]{fileName, md5.toString(), s.url(path)});
    }

    public static void clearPatches() {
        patches(PlatformServer.get()).clear();
    }

    /** While set, /v2/util/hotUpdate tells the client to remove its installed patches. */
    public static void setRemovePatch(boolean remove) {
        PlatformServer.get().state.put(REMOVE_PATCH, remove);
    }

    public static void setPackageCert(String pem) {
        if (pem == null) {
            PlatformServer.get().state.remove(CERT);
        } else {
            PlatformServer.get().state.put(CERT, pem);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> patches(PlatformServer s) {
        return (List<String[]>) s.state.get(PATCHES);
    }

    private static String hotUpdate(PlatformServer s) {
        JsonArray list = new JsonArray();
        for (String[] p : patches(s)) {
            JsonObject patch = new JsonObject();
            patch.addProperty("file_name", p[0]);
            patch.addProperty("md5", p[1]);
            patch.addProperty("file", p[2]);
            list.add(patch);
        }
        JsonObject data = new JsonObject();
        data.addProperty("is_hot_fix", list.size() > 0 ? 1 : 0);
        data.addProperty("is_remove_patch", Boolean.TRUE.equals(s.state.get(REMOVE_PATCH)) ? 1 : 0);
        data.add("patchs", list);
        return PlatformServer.ok(data.toString());
    }
}
