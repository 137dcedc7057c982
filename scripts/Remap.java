// Copies the kotlin-android-extensions compiler plugin jar, moving its references to
// org/jetbrains/kotlin/com/intellij/ (kotlin-compiler-embeddable's relocation) back to
// com/intellij/, the names that the plain compiler run by kotlin-maven-plugin has.
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Remap {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // Only names under FROM lose their leading segments:
                // org/jetbrains/kotlin/com/intellij/openapi/Project becomes
                // com/intellij/openapi/Project, and other org/jetbrains/kotlin/ names are left
                // alone.
                return name.startsWith(FROM) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // On a ZipInputStream, readAllBytes stops at the end of the current entry.
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flag 0 computes no frames or max sizes; the ones read are copied, and
                    // renaming types leaves them valid.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // Only the name is carried over, so other files, including any manifest, are
                // copied byte for byte in their input order.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
            }
        }
    }
}
