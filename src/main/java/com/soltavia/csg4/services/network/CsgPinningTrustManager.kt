/*
 * Validates a server certificate chain by pinning the public key. The first certificate's public
 * key is PEM-encoded and compared with the pinned string, ignoring case. Only when they match is
 * every certificate's validity period checked. The constructor opens a bundled BKS trust store
 * from a raw resource. Client chains are rejected only when they are null or empty.
 */
package com.soltavia.csg4.services.network

import com.cellcrypt.voicecypherultra.R
import com.prireto.sc3.MainApplication
import com.prireto.sc3.utils.Utils
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

open class CsgPinningTrustManager: X509TrustManager {
  private val pinnedKey: String

  constructor(pinnedKey: String): super() {
    var truststore: InputStream? = null
    this.pinnedKey = pinnedKey

    // Load the trust store
    val trustStore: KeyStore
    try {
      // The resource stream is closed in the finally block even when getInstance or load throws.
      truststore = MainApplication.appContext.resources.openRawResource(R.raw.truststore)
      trustStore = KeyStore.getInstance("BKS")
      trustStore.load(truststore, "<truststore-password>".toCharArray())
    } finally {
      Utils.closeQuietly(truststore)
    }
    val params = PKIXParameters(trustStore)
    params.isRevocationEnabled = false
  }

  @Throws(IOException::class)
  fun toPemPublicKey(certificate: X509Certificate): String {
    val publicKey = certificate.publicKey
    val myStringWriter = StringWriter()
    val pemWriter = PemWriter(myStringWriter)
    try {
      val pemObject = PemObject("PUBLIC KEY", publicKey.encoded)
      pemWriter.writeObject(pemObject)
      pemWriter.flush()
    } finally {
      Utils.closeQuietly(pemWriter)
      Utils.closeQuietly(myStringWriter)
    }
    // StringWriter keeps its buffer after close, so the PEM text is still readable here.
    return myStringWriter.toString()
  }

  @Throws(CertificateException::class)
  override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String) {

    // Here checkClientTrusted checks if the provided certificate chain is null or empty.
    if (chain == null || chain.size == 0) {
      throw CertificateException("Certificate chain is empty")
    }
  }

  @Throws(CertificateException::class)
  override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {

    // Here checkServerTrusted checks if the provided certificate chain is null or empty,
    // throwing a CertificateException if it is.
    if (chain == null || chain.size == 0) {
      throw CertificateException("Certificate chain is empty")
    }

    // Compare the public key of the first certificate in the chain
    // against the pinned public key.
    var trustPinning = false
    // An IOException while encoding leaves trustPinning false, so the chain falls through to the
    // mismatch exception below.
    try {
      val key = toPemPublicKey(chain[0])
      trustPinning = this.pinnedKey.equals(key, ignoreCase = true)
    } catch (e: IOException) {
    }

    // If Trusted, check also the Certificate validity
    if (trustPinning) {
      // Any checkValidity failure, whether the certificate is expired or not yet valid, is
      // reported as a CertificateException with the failing certificate's subject name and a
      // CertificateExpiredException cause.
      for (c in chain) {
        try {
          c.checkValidity()
        } catch (e: Exception) {
          throw CertificateException(c.subjectDN.name, CertificateExpiredException())
        }
      }
    } else {
      // A failed pin reports the first certificate's subject name and carries
      // CertificatePinnedMismatchException as the cause, so callers can tell this case from a
      // validity failure.
      throw CertificateException(chain[0].subjectDN.name, CertificatePinnedMismatchException())
    }
  }

  /**
   * Always returns an empty array of accepted issuers.
   */
  override fun getAcceptedIssuers(): Array<X509Certificate> {
    return arrayOf()
  }

  /**
   * Carries no message; it serves only as the cause type that marks a pin mismatch.
   */
  class CertificatePinnedMismatchException : Exception()
}
