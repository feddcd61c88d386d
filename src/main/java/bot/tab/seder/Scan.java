package bot.tab.seder;

import java.io.File;

/** The document scanner's files: kept under the data folder's scan/. */
final class Scan {
    private Scan() { }

    /** True only for a file under scan/, as Vault.mayServe and Wallet.mayServe do for theirs. */
    static boolean mayServe(Core c, String canonPath) {
        return canonPath.startsWith(new File(c.dataDir, "scan").getPath() + "/")
                && !("/" + canonPath + "/").contains("/../");
    }
}
