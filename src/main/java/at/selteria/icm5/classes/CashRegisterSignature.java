/*
 * Builds the receipt line for a cash register sale, gets it signed by a remote service, and stores
 * the signature on the sale. sign() runs on the calling thread: it reads the certificate serial
 * from a JSON string, sums the sale positions per tax rate, fills SCHEMA into the booking line,
 * saves the sale and then starts the task. doInBackground posts the line with a password as JSON
 * and returns either the response body or an "ERROR;code;message" string. onPostExecute parses
 * that result into signature and QR line, records the outcome in the sign log and calls back. The
 * date, sums, certificate number and booking line are instance state filled by sign(), so sign()
 * must run before execute(), and an AsyncTask instance can be executed only once.
 */
package at.selteria.icm5.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import at.selteria.icm5.activities.CashRegisterArticles;
import at.selteria.icm5.data.CashRegisterSaleData;
import at.selteria.icm5.data.CashRegisterSalePositionData;
import at.selteria.icm5.data.CashRegisterSignLogData;
import at.selteria.icm5.functions.DF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The String result carries either the raw response body or an error string built in
 * doInBackground's catch block.
 */
public class CashRegisterSignature extends AsyncTask<String, Void, String>
{
    /**
     * Rates are compared with Double.equals in calculateAmounts, so a position lands in a bucket
     * only if its rate is exactly 20.0, 13.0, 10.0 or 0.0; any other rate is added to no sum.
     */
    public static final Double TAXPERCENT_NORMAL = 20D;
    public static final Double TAXPERCENT_E1 = 13D;
    public static final Double TAXPERCENT_E2 = 10D;

    /**
     * Underscore-separated template whose uppercase tokens are placeholders; generateBookingLine
     * replaces each with String.replace, so every occurrence of a token is filled.
     */
    public static final String SCHEMA = "_R1-ZDACODE_KASSAID_BELEGNR_BELEGDATUM_BETRAGNORMAL_BETRAGE1_BETRAGE2_BETRAGNULL_BETRAGBESONDERS_UMSATZZAEHLER_ZERTIFIKAT_VBELEG";
    /**
     * Substituted for "%method" in the configured URL template by getUrl.
     */
    public final static String SIGN_METHOD = "Sign/JWS";

    private Context context;
    private CashRegisterSaleData cashRegisterSaleData;

    /**
     * Gross sums per tax rate; they start at 0 and calculateAmounts only adds to them, so each
     * instance should sign a single sale once.
     */
    private Double amountTaxNormal = 0D;
    private Double amountTaxReduced1 = 0D;
    private Double amountTaxReduced2 = 0D;
    private Double amountNoTax = 0D;
    private Double amountSpecial = 0D;

    private String saleDate = "";
    private String bookingLine = "";
    private String certificateNr= "";
    /**
     * Set by getDeviceRevenue when encryption fails; doInBackground checks it and stops before any
     * network call.
     */
    private boolean turnOverCounterFailed = false;

    /**
     * German locale gives a comma as decimal separator; with the settings below, 1234.5 formats as
     * "1234,50".
     */
    private NumberFormat formatter = NumberFormat.getInstance(Locale.GERMAN);

    private IOnSignatureCallback signatureCallback;
    private CashRegisterSignLogData cashRegisterSignLogData;

    /**
     * onError is called either synchronously from sign() or on the UI thread from onPostExecute;
     * onSuccess only from onPostExecute.
     */
    public interface IOnSignatureCallback
    {
        void onSuccess();
        void onError(String error);
    }

    public CashRegisterSignature(Context context, CashRegisterSaleData cashRegisterSaleData)
    {
        this.context = context;
        this.cashRegisterSaleData = cashRegisterSaleData;

        // Exactly two fraction digits and no grouping, so every amount in the booking line has the
        // form "digits,dd".
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setGroupingUsed(false);
    }

    /**
     * Stores the callback first because onPostExecute reads it after the background request
     * finishes.
     */
    public void sign(final IOnSignatureCallback signatureCallback)
    {
        this.signatureCallback = signatureCallback;

        Calendar saleDateCal = this.cashRegisterSaleData.getSaleDate();
        // Joins date and time with "T"; generateBookingLine reads this field, so it must be set
        // before that call.
        this.saleDate = DF.CalendarToString(saleDateCal, "yyyy-MM-dd") + "T" + DF.CalendarToString(saleDateCal , "HH:mm:ss");

        try
        {
            // Hole Geräte-Zertifikat
            String cert = CashRegisterArticles.GetFinanceCertificateJson();
            // getString throws JSONException when the serial key is missing; the catch below turns
            // it into onError and the request is never started.
            JSONObject certIssue = new JSONObject(cert);
            this.certificateNr = certIssue.getString("ZertifikatsseriennummerHex");

            // Bette die Beträge in je eine Variable ein
            calculateAmounts();

            // Entzifferungsstring
            this.bookingLine = generateBookingLine();

            // Kept on the sale because the fallback in parseResult rebuilds the substitute
            // signature from getBookingLine.
            this.cashRegisterSaleData.setBookingLine(bookingLine);

            // Buchung in der Datenbank sichern
            this.cashRegisterSaleData.setLocal(true);
            // Saved before the network request, so the sale is stored even if signing later fails.
            this.cashRegisterSaleData.save(this.context);

            // Versuche die Buchung bei finance zu melden
            execute();
        }
        catch(Exception ex)
        {
            // Any failure before execute() ends here; the task does not run and no log entry is
            // created.
            signatureCallback.onError(ex.getMessage());

        }
    }

    /**
     * Loads all positions of the sale by id and passes the full list to getCalculatedPriceGross.
     * Example: a 10.00 position at 20% and a 5.50 one at 13% give amountTaxNormal 10.00 and
     * amountTaxReduced1 5.50.
     */
    private void calculateAmounts()
    {
        Vector<CashRegisterSalePositionData> positions = CashRegisterSalePositionData.getSalePositions(this.context, this.cashRegisterSaleData.getId(), CashRegisterSalePositionData.PositionTypes.ALL.getNumVal());
        for(CashRegisterSalePositionData position : positions)
        {
            Double price = position.getCalculatedPriceGross(this.context, positions);
            if(position.getTaxPercent().equals(TAXPERCENT_NORMAL))
            {
                amountTaxNormal += price;
            }
            else if(position.getTaxPercent().equals(TAXPERCENT_E1))
            {
                amountTaxReduced1 += price;
            }
            else if(position.getTaxPercent().equals(TAXPERCENT_E2))
            {
                amountTaxReduced2 += price;
            }
            else if(position.getTaxPercent().equals(0D))
            {
                amountNoTax += price;
            }
        }
    }

    /**
     * Baut die Buchungszeile nach SCHEMA auf
     * @return
     */
    public String generateBookingLine()
    {
        // Each replace returns a new string; the amount fields are formatted by the German
        // formatter, e.g. "10,00".
        String line = SCHEMA.replace("ZDACODE", CashRegisterArticles.GetFinanceZDA())
                .replace("KASSAID", this.cashRegisterSaleData.getFinanceDeviceId())
                .replace("BELEGNR", this.cashRegisterSaleData.getNr())
                .replace("BELEGDATUM", this.saleDate)
                .replace("BETRAGNORMAL", formatter.format(this.amountTaxNormal))
                .replace("BETRAGE1", formatter.format(this.amountTaxReduced1))
                .replace("BETRAGE2", formatter.format(this.amountTaxReduced2))
                .replace("BETRAGNULL", formatter.format(this.amountNoTax))
                .replace("BETRAGBESONDERS", formatter.format(this.amountSpecial));

        // Bei negativer Summe (Storno) wird statt des Umsatzzählers ein fester Wert eingesetzt
        if(this.cashRegisterSaleData.getSumGross() < 0 )
        {
            // A negative gross sum gets this fixed literal in place of the encrypted counter, and
            // no encryption runs.
            line = line.replace("UMSATZZAEHLER", "U1RP");
        }
        else
        {
            // Returns an empty string if encryption fails, and then turnOverCounterFailed stops
            // the request.
            line = line.replace("UMSATZZAEHLER", getDeviceRevenue());
        }

        // Serial read from the certificate JSON in sign(); an empty value if sign() has not run.
        line = line.replace("ZERTIFIKAT", this.certificateNr);
        // Chains this receipt to the signature of the previous sale.
        line = line.replace("VBELEG", this.cashRegisterSaleData.getLastSaleSignature());

        return line;

    }

    /**
     * Verschlüsselt den Umsatzzähler mit AES-CTR
     * @param revenue
     * @param aesKey
     * @param cashRegisterId
     * @param cashRegisterNr
     * @return
     * @throws NoSuchAlgorithmException
     */
    public String encryptTurnOverCounter(Long revenue, String aesKey, String cashRegisterId, String cashRegisterNr) throws NoSuchAlgorithmException
    {
        // The IV is the first 16 bytes of SHA-256 over device id plus receipt number (platform
        // default charset), so the same pair always gives the same IV. Only 8 encrypted bytes are
        // kept, then the result is decrypted again and compared with the input.
        try
        {
            String seed = cashRegisterId + cashRegisterNr;

            MessageDigest shaInstance = MessageDigest.getInstance("SHA-256");
            byte[] hash = shaInstance.digest(seed.getBytes());

            final byte[] aesIVbytes = new byte[16];
            System.arraycopy(hash,0,aesIVbytes,0,16);
            String result = encryptCTR(aesIVbytes, revenue, convertBase64KeyToSecretKey(aesKey), 8);

            // Gegenprobe: Entschlüsselung muss den Ausgangswert ergeben
            long decryptedTurnOverCounter = decryptCTR(result,aesIVbytes,aesKey);
            if(!revenue.equals(decryptedTurnOverCounter)){
                System.out.println("DECRYPTION ERROR IN METHOD updateTurnOverCounter, MUST NOT HAPPEN");
                System.exit(-1);
            }
            return result;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // Reached only after one of the crypto exceptions above was caught; getDeviceRevenue
        // catches this and marks the counter as failed.
        throw new IllegalStateException("Umsatzzähler konnte nicht verschlüsselt werden");
    }

    /**
     * Decoded bytes become the AES key; cipher.init rejects lengths other than 16, 24 or 32 bytes
     * with InvalidKeyException.
     */
    public SecretKey convertBase64KeyToSecretKey(String base64EncodedKey){
        final byte[] decodedSecretKey = base64Decode(base64EncodedKey,false);
        return new SecretKeySpec(decodedSecretKey, "AES");
    }

    /**
     * Copies the IV into a 16-byte buffer and decrypts with the same AES/CTR setup as encryptCTR.
     * The plaintext bytes are read as a signed big-endian BigInteger, so 8 bytes return the
     * original long, negative values included.
     */
    public long decryptCTR(String base64EncodedEncryptedMessage, byte[] shortenedAesIVbytes, String base64AesKey) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        final String c_mode = "AES/CTR/NoPadding";
        ByteBuffer byteBuffer16 = ByteBuffer.allocate(16);
        byteBuffer16.put(shortenedAesIVbytes);
        final byte[] aesIVbytes = byteBuffer16.array();
        final byte[] encryptedMessage = base64Decode(base64EncodedEncryptedMessage,false);
        IvParameterSpec counter = new IvParameterSpec(aesIVbytes);
        Cipher cipher = Cipher.getInstance(c_mode);
        cipher.init(Cipher.DECRYPT_MODE, convertBase64KeyToSecretKey(base64AesKey), counter);
        byte[] decrypted = cipher.doFinal(encryptedMessage);
        java.math.BigInteger bi = new java.math.BigInteger(decrypted);
        return bi.longValue();
    }

    /**
     * Writes the long big-endian into 8 bytes and keeps the low byteLength bytes. Example: 1234 is
     * 0x04D2, so byteLength 2 gives {0x04, 0xD2}.
     */
    public byte[] get2ComplementRepForLong(long turnOverCounter, int byteLength){
        if (byteLength < 1 || byteLength > 8) {
            throw new IllegalArgumentException(); //This conversion works fine only for byteLength from 1 to 8
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(8); //alloc maximum length for long
        byteBuffer.putLong(turnOverCounter);
        byte[] longArray =  byteBuffer.array();
        if(byteLength == 8){
            return longArray;
        }
        byte[] downscaledLongAsByteArray = new byte[byteLength];
        System.arraycopy(longArray, 8-byteLength, downscaledLongAsByteArray, 0, byteLength);

        return downscaledLongAsByteArray;
    }

    /**
     * Builds a 16-byte block starting with the counter's low qtyProceedBytes bytes, encrypts it in
     * CTR mode and keeps the first qtyProceedBytes bytes. CTR XORs a keystream byte by byte, so
     * the rest of the block does not change the kept prefix. With 8 bytes the Base64 result is 12
     * characters.
     */
    public String encryptCTR(byte[] shortenedAesIVbytes, Long turnOverCounterLong, SecretKey secret, int qtyProceedBytes) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
        final String c_mode = "AES/CTR/NoPadding";
        ByteBuffer byteBuffer16 = ByteBuffer.allocate(16);
        byteBuffer16.put(shortenedAesIVbytes);
        final byte[] aesIVbytes = byteBuffer16.array();
        ByteBuffer byteBuffer16FormatedCounter = ByteBuffer.allocate(16);
        byteBuffer16FormatedCounter.putLong(turnOverCounterLong);
        byte[] curResult = byteBuffer16FormatedCounter.array();
        byte[] formatedCounter = get2ComplementRepForLong(turnOverCounterLong,qtyProceedBytes);
        // Overwrites the head of the putLong output; for qtyProceedBytes 8 both are identical.
        System.arraycopy(formatedCounter, 0, curResult, 0, formatedCounter.length);
        IvParameterSpec counter = new IvParameterSpec(aesIVbytes);
        Cipher cipher = Cipher.getInstance(c_mode);
        cipher.init(Cipher.ENCRYPT_MODE, secret, counter);
        byte[] message = cipher.doFinal(curResult);
        byte[] shortenedEncryptedMessage = new byte[qtyProceedBytes];
        System.arraycopy(message, 0, shortenedEncryptedMessage, 0, qtyProceedBytes);
        return base64Encode(shortenedEncryptedMessage,false);
    }

    /**
     * Decodes with Android's DEFAULT flags, the standard alphabet.
     */
    public byte[] base64Decode(String inputString, boolean withPadding){
        return Base64.decode(inputString, Base64.DEFAULT);
    }

    /**
     * DEFAULT encoding inserts line breaks, which are removed so the value fits on one booking
     * line; '+', '/' and '=' stay.
     */
    public String base64Encode(byte[] inputArray, boolean withPadding){
        String result;
        result = Base64.encodeToString(inputArray, Base64.DEFAULT);
        return result.replace("\r", "").replace("\n","");
    }

    /**
     * Verschlüsselt den Umsatzzähler des Gerätes
     * @return
     */
    private String getDeviceRevenue()
    {
        String dr = formatter.format(this.cashRegisterSaleData.getDeviceRevenue());

        // Hole den AES-Schlüssel
        String aes = CashRegisterArticles.GetAESKey();

        // Bei Sammelbelegen wird der Umsatz des Sammelbelegs verwendet
        Double deviceRevenue = 0D;
        // A collective receipt uses the revenue from the static lookup instead of this sale's own
        // revenue.
        if(this.cashRegisterSaleData.is_sammelbeleg)
        {
            deviceRevenue = CashRegisterSaleData.getDeviceRevenueForSammelBeleg(this.context);
        }
        else
        {
            deviceRevenue = this.cashRegisterSaleData.getDeviceRevenue();
        }

        // Converts to cents before encryption: 1234.56 becomes 123456.
        Long deviceRevenueLong = Math.round(deviceRevenue * 100D);

        try
        {
            // Device id plus receipt number seed the IV, so both must match what a verifier uses.
            String result = this.encryptTurnOverCounter(deviceRevenueLong, aes, this.cashRegisterSaleData.getFinanceDeviceId(), this.cashRegisterSaleData.getNr());

            return result;
        }
        catch(Exception exc)
        {
            // Shows the error on the calling thread; the empty return leaves the counter field
            // blank, and the flag keeps the line from being sent.
            Toast.makeText(this.context, exc.getMessage(), Toast.LENGTH_SHORT).show();
            this.turnOverCounterFailed = true;
            return "";
        }
    }

    /**
     * Fills the user name and SIGN_METHOD into the placeholders of the configured URL template.
     */
    private String getUrl()
    {
        String url = CashRegisterArticles.GetFinanceUrl();
        url = url.replace("%user", CashRegisterArticles.GetFinanceUser());
        url = url.replace("%method", SIGN_METHOD);
        return url;
    }

    /**
     * Request body with password and booking line, pretty-printed with 3-space indent.
     */
    private String getPostData() throws Exception
    {
        JSONObject postData = new JSONObject();
        postData.put("password", CashRegisterArticles.GetFinancePw());
        postData.put("jws_payload", this.bookingLine);

        return postData.toString(3);
    }

    @Override
    protected String doInBackground(String... strings)
    {
        try
        {
            String url = getUrl();
            String postData = getPostData();

            // The log entry is created before the counter check, so failed counter attempts are
            // logged too; setLogResult later writes the outcome into it.
            this.cashRegisterSignLogData = CashRegisterSignLogData.Create(this.context, this.cashRegisterSaleData, url, CashRegisterArticles.GetFinanceUser(), CashRegisterArticles.GetFinancePw(), postData);

            // Ohne verschlüsselten Umsatzzähler wird nicht signiert, der Beleg erhält die Ersatz-Signatur
            if(this.turnOverCounterFailed)
            {
                // Falls into the catch below and yields an "ERROR;100;" result.
                throw new IllegalStateException("Umsatzzähler konnte nicht verschlüsselt werden");
            }

            URL urlOb = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlOb.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-Type", "application/json");

            // Send post request
            OutputStream os = conn.getOutputStream();
            // Body is written as UTF-8; closing the writer finishes the request before the
            // response code is read.
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(postData);
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            // Any status other than 200 becomes an IOException carrying the reason phrase, which
            // ends up as "ERROR;100;...".
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(conn.getResponseMessage());
            }

            // Lines are joined without separators using the platform default charset; the JSON
            // parse in parseResult does not need the line breaks.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null)
            {
                response.append(inputLine);
            }
            in.close();
            conn.disconnect();

            return response.toString();
        }
        catch(Exception exc)
        {
            // A message containing "Unable to resolve" (host lookup failure) gives code 201;
            // everything else, including a null message, gives 100.
            if(exc.getMessage() != null && exc.getMessage().contains("Unable to resolve"))
            {
                return "ERROR;201;" + exc.getMessage();
            }
            else
            {
                return "ERROR;100;" + exc.getMessage();
            }
        }
    }

    @Override
    protected void onPostExecute(final String result)
    {
        // Parse das Ergebnis
        if(parseResult(result))
        {
            setLogResult("OK", result);

            this.signatureCallback.onSuccess();
        }
        else
        {
            setLogResult("NOTOK", result);

            this.signatureCallback.onError(result);
        }
    }

    private boolean parseResult(String response)
    {
        try
        {
            JSONObject json = new JSONObject(response);
            String signature = json.getString("result");

            if (TextUtils.isEmpty(signature))
                return false;

            this.cashRegisterSaleData.setSignature(signature);

            // Verarbeite die Signatur so, dass Sie für QR-Code verwendbar ist
            try
            {
                // Splits the compact JWS into header, payload and signature; fewer than three
                // segments throw into the inner catch, so the QR line is not set but the signature
                // is still saved.
                String[] segmentArr = signature.split("\\.");

                if(!segmentArr[1].isEmpty() && !segmentArr[2].isEmpty())
                {
                    // The payload segment decodes to the plain booking line that was sent.
                    byte[] decodedBytes = Base64.decode(segmentArr[1], 0);
                    String jsonPayload = new String(decodedBytes, "UTF-8");
                    // Maps the URL-safe alphabet back to standard Base64 characters.
                    String signaturePart = segmentArr[2].replace("-", "+").replace("_", "/");

                    if (signaturePart.length() % 4 != 0)
                    {
                        int idx = 0;
                        while (idx < signaturePart.length() % 4)
                        {
                            signaturePart += "=";
                            idx++;
                        }
                    }

                    // QR line is the payload, "_" and the Base64 signature.
                    String fullLine = jsonPayload + "_" + signaturePart;
                    this.cashRegisterSaleData.setQrBookingLine(fullLine);
                }
            }
            catch (Exception ex){}


            // Saves the signature and, if parsing worked, the QR line.
            this.cashRegisterSaleData.setLocal(true);
            this.cashRegisterSaleData.save(this.context);;

        }
        catch(Exception exc)
        {
            // A collective receipt gets no substitute signature and is reported as an error.
            if(this.cashRegisterSaleData.is_sammelbeleg)
                return false;

            // Ohne Antwort wird eine Ersatz-Signatur eingebettet, damit der QR-Code erzeugt werden kann
            this.cashRegisterSaleData.setQrBookingLine(this.cashRegisterSaleData.getBookingLine() + "_" + "U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg");
            // Signatur muss auch gesetzt werden
            this.cashRegisterSaleData.setSignature("eyJhbGciOiJFUzI1NiJ9." + base64Encode(this.cashRegisterSaleData.getBookingLine().getBytes(), true).replace("+", "-").replace("/", "_").replace("=", "") + "." + "U2ljaGVyaGVpdHNlaW5yaWNodHVuZyBhdXNnZWZhbGxlbg");

            // Saves the substitute signature and QR line set above.
            this.cashRegisterSaleData.setLocal(true);
            this.cashRegisterSaleData.save(this.context);
            // Returning true makes onPostExecute log "OK" and call onSuccess even though the
            // service did not sign.
            return true;
        }

        return true;
    }

    /**
     * Writes OK/NOTOK and the raw result into the log entry created in doInBackground.
     */
    private void setLogResult(String result, String message)
    {
        this.cashRegisterSignLogData.setResult(this.context, result, message);
    }
}
