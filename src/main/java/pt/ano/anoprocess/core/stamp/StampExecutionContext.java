/*
 * Turns command-line arguments into an immutable context for a stamp request. build reads the
 * connection settings, decodes a Base64 credentials argument into an authentication type and
 * token, and reads the stamp layout and process fields. The constructor hands the connection part
 * to the parent context and keeps the rest in final fields read by getters. toString prints only
 * the stamp fields, leaving out connection and credential values.
 */
package pt.ano.anoprocess.core.stamp;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class StampExecutionContext extends AbstractExecutionContext {

	/**
	 * Every value is kept as the raw argument string; none is parsed or checked here.
	 */
	private final String nomeImpressora;
	private final String fonte;
	private final String tamanho;
	private final String estilo;
	private final String posicaoX;
	private final String posicaoY;
	private final String textoInicial;
	private final String numero;
	private final String user;
	private final String area;
	private final String tipo;
	private final String data;
	private final String doc;
	private final String classe;
	private final String dep;

	public StampExecutionContext(String callerId, String scheme, String host, int port, String authenticationType,
			String credentialsToken, String postPath, String nomeImpressora, String fonte, String tamanho,
			String estilo, String posicaoX, String posicaoY, String textoInicial, String numero, String user,
			String area, String tipo, String data, String doc, String classe, String dep, String hashRequest) {
		// Connection settings, credentials, post path and hashRequest go to the parent; the other
		// positions are passed as null.
		super(callerId, scheme, host, port, authenticationType, credentialsToken, null, null, postPath, null,hashRequest);
		this.nomeImpressora = nomeImpressora;
		this.fonte = fonte;
		this.tamanho = tamanho;
		this.estilo = estilo;
		this.posicaoX = posicaoX;
		this.posicaoY = posicaoY;
		this.textoInicial = textoInicial;
		this.numero = numero;
		this.user = user;
		this.area = area;
		this.tipo = tipo;
		this.data = data;
		this.doc = doc;
		this.classe = classe;
		this.dep = dep;
	}

	public static StampExecutionContext build(final String[] args) {
		OptionParser options = OptionParser.parse(args);

		String callerId = options.getNamedArgument("callerId");

		String scheme = options.getNamedArgument("schema");
		String host = options.getNamedArgument("host");
		// A missing or non-numeric port makes parseInt throw NumberFormatException, so build fails
		// before any object is created.
		int port = Integer.parseInt(options.getNamedArgument("port"));

		String postPath = options.getNamedArgument("pathProvider");

		String ct = options.getNamedArgument("cT");
		
		String hashRequest = options.getNamedArgument("hashRequest");

		// The decoded bytes are turned into a String with the platform default charset.
		String decodedCredentialsArg = new String(Base64.decodeBase64(ct));
		// The limit of 2 splits only at the first slash, so a decoded value of X/a/b gives type X
		// and token a/b. A decoded value with no slash yields a single element, so reading
		// split[1] throws ArrayIndexOutOfBoundsException.
		String[] split = decodedCredentialsArg.split("/", 2);
		String authenticationType = split[0];
		String credentialsToken = split[1];
		
		
		// Layout fields come from GSP_ keys and process fields from proc_ keys; each is passed on
		// exactly as given.
		String nomeImpressora = options.getNamedArgument("GSP_162");// "Impressora"
		String fonte = options.getNamedArgument("GSP_163");//"Fonte"
		String tamanho = options.getNamedArgument("GSP_164");//"Tamanho da Fonte"
		String estilo = options.getNamedArgument("GSP_165");//"Estilo da Fonte"
		String posicaoX = options.getNamedArgument("GSP_166");//"Posição em X"
		String posicaoY = options.getNamedArgument("GSP_167");//"Posição em Y"
		String textoInicial = options.getNamedArgument("GSP_168");	//"Texto Base Inicial a acrescentar"
		String numero = options.getNamedArgument("proc_num");// "Número"
		String user = options.getNamedArgument("proc_user");//"User"
		String area = options.getNamedArgument("proc_area");//"Área"
		String tipo = options.getNamedArgument("proc_tipo");//"Tipo"
		String data = options.getNamedArgument("proc_data");//"Data"
		String doc = options.getNamedArgument("proc_doc");//"Doc"
		String classe = options.getNamedArgument("proc_class");//"Class"
		String dep = options.getNamedArgument("proc_dep");//"Dep"


		return new StampExecutionContext(callerId, scheme, host, port, authenticationType, credentialsToken, postPath,
				nomeImpressora, fonte, tamanho, estilo, posicaoX, posicaoY, textoInicial, numero, user, area, tipo,
				data, doc, classe, dep,hashRequest);
	}

	public String getNomeImpressora() {
		return nomeImpressora;
	}

	public String getFonte() {
		return fonte;
	}

	public String getTamanho() {
		return tamanho;
	}

	public String getEstilo() {
		return estilo;
	}

	public String getPosicaoX() {
		return posicaoX;
	}

	public String getPosicaoY() {
		return posicaoY;
	}

	public String getTextoInicial() {
		return textoInicial;
	}

	public String getNumero() {
		return numero;
	}

	public String getUser() {
		return user;
	}

	public String getArea() {
		return area;
	}

	public String getTipo() {
		return tipo;
	}

	public String getData() {
		return data;
	}

	public String getDoc() {
		return doc;
	}

	public String getClasse() {
		return classe;
	}

	public String getDep() {
		return dep;
	}

	@Override
	public String toString() {
		// Only the stamp fields appear; callerId, host, credentials and hashRequest are left out
		// of this text.
		return "StampExecutionContext{" + 
				"nomeImpressora=" + nomeImpressora + 
				", fonte=" + fonte + 
				", tamanho=" + tamanho + 
				", estilo=" + estilo + 
				", posicaoX=" + posicaoX +	
				", posicaoY=" + posicaoY + 
				", textoInicial=" + textoInicial +
				", numero=" + numero + 
				", user=" + user + 
				", area=" + area + 
				", tipo=" + tipo + 
				", data=" + data + 
				", doc=" + doc + 
				", classe=" + classe + 
				", dep=" + dep + 
				'}';
	}

}
