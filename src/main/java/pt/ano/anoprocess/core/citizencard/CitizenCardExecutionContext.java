/*
 * Holds the settings for one citizen card run plus the results it gathers. build picks the
 * workspace option from the current operating system, parses the remaining options and decodes the
 * credentials argument into a type and a token. The data, response and photo fields start null and
 * are filled through setters during the run, then read by the controller.
 */
package pt.ano.anoprocess.core.citizencard;

import java.io.File;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

/***
*
* Contexto de Execucao da aplicacao de Citizencard
*
*/
public class CitizenCardExecutionContext extends AbstractExecutionContext {

  private CitizenCardPortuguese data;
  private String response;
  private File photo;

  public CitizenCardExecutionContext(final String hashFiles, final String hashRequest, final String clientId, final String scheme, final String host, final int port,
      final String authenticationType, final String credentialsToken, final String pingPath, final String getFilesPath, final String postFilesPath, final String workspacePath) {
    super(clientId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath, postFilesPath, workspacePath, hashRequest);
  }


  public static CitizenCardExecutionContext build(final String[] args) {
    final String operatingSystem = System.getProperty("os.name");
    // The checks run in order, so an os.name of "Windows 10" gives "Win" and the workspace is read
    // from --dirWin; any name matching none of the three stops the build.
    String osToken = ""; // Win, Mac or Linux
    if (operatingSystem.toLowerCase().contains("windows")) {
      osToken = "Win";
    } else if (operatingSystem.toLowerCase().contains("linux")) {
      osToken = "Linux";
    } else if (operatingSystem.toLowerCase().contains("mac")) {
      osToken = "Mac";
    } else {
      throw new UnsupportedOperationException(String.format("Not supported for %1$1s", operatingSystem));
    }

    final OptionParser options = OptionParser.parse(args);
    final String callerId = options.getNamedArgument("callerId");
    final String scheme = options.getNamedArgument("schema");
    final String host = options.getNamedArgument("host");
    // The port option is required: a missing or non-numeric value makes parseInt throw.
    final int port = Integer.parseInt(options.getNamedArgument("port"));
    // The ping path is fixed rather than taken from the options.
    final String pingPath = "/ping/";

    final String ct = options.getNamedArgument("cT");
    // cT must decode to text holding a '/': only the first '/' splits it, so decoded "A/b/c" gives
    // type "A" and token "b/c".
    final String decodedCredentialsArg = new String(Base64.decodeBase64(ct));
    final String[] split = decodedCredentialsArg.split("/",2);
    final String authenticationType = split[0];
    final String credentialsToken = split[1];

    String workspacePath = options.getNamedArgument("dir" + osToken);
    // Every "]]" pair is stripped from the path, and the dir option for the detected system must
    // be present.
    workspacePath = workspacePath.replaceAll("]]", "");

    final String hashFiles = options.getNamedArgument("fileHashes");
    final String getFilesPath = options.getNamedArgument("pathProvider");
    final String hashRequest = options.getNamedArgument("hashRequest");

    return new CitizenCardExecutionContext(hashFiles, hashRequest, callerId, scheme, host, port, authenticationType, credentialsToken, pingPath, getFilesPath,
        getFilesPath, workspacePath);
  }

  @Override
  public String toString() {
    // Lists the connection settings but leaves out the hash request and the gathered data, photo
    // and response.
    final StringBuilder builder = new StringBuilder("CitizenCardExecutionContext{");
    builder.append("callerId=").append(this.getCallerId());
    builder.append(", scheme=").append(this.getScheme());
    builder.append(", host=").append(this.getHost());
    builder.append(", port=").append(this.getPort());
    builder.append(", authenticationType=").append(this.getAuthenticationType());
    // the token is masked, this text ends up in exception messages and logs
    builder.append(", credentialsToken=").append(this.getCredentialsToken() != null ? "****" : null);
    builder.append(", pingPath=").append(this.getPingPath());
    builder.append(", getFilesPath=").append(this.getGetFilesPath());
    builder.append(", postFilesPath=").append(this.getPostFilesPath());
    builder.append(", workspacePath=").append(this.getWorkspacePath());


    return builder.toString();
  }

  public CitizenCardPortuguese getData() {
    return this.data;
  }

  public void setData(final CitizenCardPortuguese data) {
    this.data = data;
  }


  public String getResponse() {
    return response;
  }


  public void setResponse(String response) {
    this.response = response;
  }


  public File getPhoto() {
    return photo;
  }


  public void setPhoto(File photo) {
    this.photo = photo;
  }



}
