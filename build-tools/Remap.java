/*
 * Copies every entry of the jar at the first argument to a new jar at the second, in order. Each
 * .class entry goes through an ASM ClassRemapper, which rewrites its references to types under
 * org/jetbrains/kotlin/com/intellij/ so they point at com/intellij/.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Copies jar a[0] to a[1], pointing org/jetbrains/kotlin/com/intellij/ references at the unshaded com/intellij/. */
public class Remap {
    public static void main(String[] a) throws IOException {
        Remapper m = new Remapper() {
            // substring(21) drops the 21-character prefix "org/jetbrains/kotlin/", so
            // org/jetbrains/kotlin/com/intellij/psi/PsiFile becomes com/intellij/psi/PsiFile;
            // other names pass through unchanged.
            public String map(String n) { return n.startsWith("org/jetbrains/kotlin/com/intellij/") ? n.substring(21) : n; }
        };
        try (var in = new ZipInputStream(new FileInputStream(a[0])); var out = new ZipOutputStream(new FileOutputStream(a[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    var w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, m), 0);
                    b = w.toByteArray();
                }
                // Only the name is copied, so the new entry carries no size or CRC from the old
                // one, whose class bytes may have changed length.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
            }
        }
    }
}
