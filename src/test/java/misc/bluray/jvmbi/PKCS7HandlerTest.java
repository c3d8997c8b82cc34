/*
 * Signs a one-file jar once, with the key SignedJar makes, and hands its signature block to
 * PKCS7Handler. The tests then read back that block's fields and check that other bytes are
 * refused. They also build an issuer-and-serial sequence by hand and feed it to DerHandler.
 */
package misc.bluray.jvmbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

import xlets.SignedJar;

public class PKCS7HandlerTest {

    private static PKCS7Handler handler;

    @BeforeClass
    public static void signJar() throws Exception {
        File dir = new File("target/pkcs7/content");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "signed".getBytes());
        JarFile jar = new JarFile(SignedJar.make(dir, new File("target/pkcs7/signed.jar")));
        // jarsigner names the block after the key alias, test, in upper case, with .RSA for an RSA
        // key.
        handler = new PKCS7Handler(jar.getInputStream(jar.getEntry("META-INF/TEST.RSA")));
    }

    @Test
    public void signatureBlockIsRead() {
        // 1.2.840.113549.1.7.1 is the PKCS#7 data content type. There is one signer and one
        // certificate because SignedJar signs with a single key.
        assertEquals("1.2.840.113549.1.7.1", handler.getContentType());
        assertEquals(1, handler.getVersion());
        assertEquals(1, handler.getSignerInfoCount());
        assertEquals(1, handler.getSignerInfoVersion());
        assertEquals("SHA-256", handler.getSignerAlgorithm());
        X509Certificate signer = handler.getSignerCertificate();
        assertEquals("CN=Test Signer", signer.getSubjectX500Principal().getName());
        assertEquals(1, handler.getCertificates().length);
        // A lookup by the signer's own serial number and issuer must give back the certificate
        // that getSignerCertificate returned.
        assertEquals(signer, handler.getCertificate(signer.getSerialNumber(),
                                                    X500Name.asX500Name(signer.getIssuerX500Principal())));
    }

    @Test(expected = PKCS7Exception.class)
    public void otherBytesAreRefused() throws Exception {
        // Bytes that are not a PKCS#7 signature block must make the constructor throw
        // PKCS7Exception.
        new PKCS7Handler(new ByteArrayInputStream(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 }));
    }

    @Test
    public void derHandlerReadsIssuerAndSerial() throws Exception {
        X509Certificate signer = handler.getSignerCertificate();
        X500Name issuer = X500Name.asX500Name(signer.getIssuerX500Principal());
        // The issuer name and the serial are encoded into one stream, and the SEQUENCE tag is then
        // written around it. This gives the IssuerAndSerialNumber shape that DerHandler reads.
        DerOutputStream seq = new DerOutputStream();
        issuer.encode(seq);
        seq.putInteger(signer.getSerialNumber());
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, seq);
        DerHandler der = new DerHandler(out.toByteArray());
        assertEquals(issuer, der.getIssuerName());
        assertEquals(signer.getSerialNumber(), der.getSerialNumber());
        try {
            // Bytes of another shape must make DerHandler throw IOException; an AssertionError
            // from fail() is not caught here.
            new DerHandler(new byte[] { 0x02, 0x01, 0x05 });
            fail();
        } catch (IOException e) {
        }
    }
}
