/*
 * Reads citizen card data through a CitizenCard executor and sends it to the context's server.
 * After the executor runs, beforeStop posts the request hash with either an error marker or the
 * card data as Base64 JSON plus the photo file. It then turns the context's response into the
 * string returned by init.
 */
package pt.ano.anoprocess.core.citizencard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.AbstractController;
import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.operations.AnoAppletExecutor;
import pt.ano.anoprocess.operations.impl.CitizenCard;
import pt.ano.servletclient.ServletRequestLogic;

public class CitizenCardController extends AbstractController<CitizenCardExecutionContext> {

  private CitizenCard citizenData;

  public static void main(final String[] args) {
    new CitizenCardController().init(args);
  }

  public static String run(final String[] args, final boolean sleepOnError) {
    return new CitizenCardController().init(args, sleepOnError);
  }

  @Override
  public boolean afterStart() throws Exception {
    return true;
  }

  @Override
  public String beforeStop() throws Exception {
    final Map<String, String> parameters = new HashMap<String, String>();
    final Map<String, File> files = new HashMap<String, File>();
    parameters.put("hashRequest", executionContext.getHashRequest());
    // Any non-null response set on the context counts as failure: no data or photo is sent, only
    // the marker.
    if (executionContext.getResponse() != null) {
      parameters.put("error", "error");
    } else {
      parameters.put("data", convertDataToJsonString());
      // The photo is attached only when its file exists on disk.
      if (executionContext.getPhoto().exists()) {
        files.put("photo", executionContext.getPhoto());
      }
    }
    ServletRequestLogic.postPDF(executionContext, files, parameters, AppPreferences.isTrustAllSSLCertificates());
    // The returned status looks only for the text "error" in any letter case; any other non-null
    // response sends the error marker yet returns "OK".
    if ("error".equalsIgnoreCase(executionContext.getResponse())) {
      return "error";
    }
    return "OK";
  }

  /**
   * Serializes the context data with Jackson and encodes the UTF-8 bytes in Base64. It prints the
   * stack trace and returns null when serializing fails.
   */
  private String convertDataToJsonString() {
    ObjectMapper mapper = new ObjectMapper();
    String encodedData = null;

    try {
      String json = mapper.writeValueAsString(executionContext.getData());
      byte[] encodedBytes = json.getBytes("UTF-8");
      encodedData = Base64.encodeBase64String(encodedBytes);
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }

    return encodedData;
  }

  @Override
  public CitizenCardExecutionContext buildContext(final String[] args) {
    return CitizenCardExecutionContext.build(args);
  }

  @Override
  public AnoAppletExecutor buildExecutor() {
    citizenData = new CitizenCard();
    return citizenData;
  }

}
