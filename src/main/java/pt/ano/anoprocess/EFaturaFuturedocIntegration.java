/*
 * Periodically pulls pending invoices from an eFaturaGov service and pushes each one, with its
 * attachments, into FutureDoc, then reports success or error for each invoice back to eFaturaGov.
 * startEFaturaFuturedocTimer schedules EFaturaFuturedocTask, whose run calls execute on the timer
 * thread, and stopEFaturaFuturedocTimer cancels it. The static timer and the body of each execute
 * run are guarded by EFATURA_LOCK, so a run and a start or stop never proceed at the same time.
 * execute takes a remote lock on eFaturaGov, picks the FutureDoc API version and fetches the
 * pending list. It hands each invoice to getFormVariablesByWS and releases the remote lock in its
 * finally block.
 */
package pt.ano.anoprocess;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;
import pt.ano.anoprocess.model.Base64Attachment;
import pt.ano.anoprocess.model.Base64Attachments;
import pt.ano.anoprocess.rest.EFaturaFdocProxy;
import pt.ano.anoprocess.rest.FutureDocProxy;
import pt.ano.anoprocess.rest.RetrofitClient;

import retrofit2.Response;

public class EFaturaFuturedocIntegration {

	private static final Logger log = Logger.getLogger(EFaturaFuturedocIntegration.class);

	/**
	 * Guards efaturaTimer and serialises integration runs, so any direct caller of execute waits
	 * for a timer-driven run to finish instead of working alongside it.
	 */
	private static final Object EFATURA_LOCK = new Object();

	/**
	 * Null while stopped; execute returns early when it is null, so integration work only happens
	 * between a start and a stop.
	 */
	private static Timer efaturaTimer;

	private EFaturaFuturedocIntegration() {
	}

	public static void startEFaturaFuturedocTimer() {
		synchronized (EFATURA_LOCK) {
			// An existing timer makes this a no-op, so repeated starts do not schedule duplicate
			// tasks. The first run waits one full interval and then repeats at that interval; with
			// fixed-rate scheduling, a run longer than the interval is followed by catch-up runs.
			if (efaturaTimer == null) {
				try {
					efaturaTimer = new Timer();
					long interval = AppPreferences.getEFaturaFuturedocIntervalMilliseconds();
					efaturaTimer.scheduleAtFixedRate(new EFaturaFuturedocTask(), interval, interval);
				} catch (Exception ex) {
					Util.showErrorMessageWithStackTrace(I18n.t("error.efatura.futuredoc.starting"), ex);
				}
			}
		}
	}

	public static void stopEFaturaFuturedocTimer() {
		synchronized (EFATURA_LOCK) {
			if (efaturaTimer != null) {
				// cancel stops future runs, and clearing the field makes execute refuse further
				// calls and lets a later start build a fresh timer.
				efaturaTimer.cancel();
				efaturaTimer.purge();
				efaturaTimer = null;
			}
		}
	}

	public static void execute() {
		// Checked before the lock is taken: when the integration is disabled, not configured or
		// stopped, no service is contacted.
		if (!AppPreferences.isEFaturaFuturedocEnabledAndConfigured() || efaturaTimer == null) {
			log.warn("Integração eFaturaGov <> FutureDoc inativa ou não configurada, ou serviço parado!");
			return;
		}
		synchronized (EFATURA_LOCK) {
			EFaturaFdocProxy proxyEFatura = null;
			// Set only once eFaturaGov grants the remote lock, so the finally block calls unlock
			// only when this run actually holds it.
			boolean locked = false;
			try {
				String endpointEFatura = AppPreferences.getEFaturaFuturedocEFaturaEndpoint();
				String usernameEFatura = AppPreferences.getEFaturaFuturedocEFaturaUsername();
				String passwordEFatura = AppPreferences.getEFaturaFuturedocEFaturaPassword();
				String endpointFuturedoc = AppPreferences.getEFaturaFuturedocFuturedocEndpoint();
				String usernameFuturedoc = AppPreferences.getEFaturaFuturedocFuturedocUsername();
				String passwordFuturedoc = AppPreferences.getEFaturaFuturedocFuturedocPassword();
				log.info("Início execução integração eFaturaGov <> FutureDoc.");
				// The busy count raised here is lowered in the finally block.
				if (!ANOProcess.isGuiDisabled()) {
					ANOProcess.getServer().incBusyCount();
				}
				proxyEFatura = RetrofitClient.getEFaturaFdocProxy(endpointEFatura, usernameEFatura, passwordEFatura, AppPreferences.isTrustAllSSLCertificates());
				FutureDocProxy proxyFuturedoc = RetrofitClient.getFutureDocProxy(endpointFuturedoc, usernameFuturedoc, passwordFuturedoc, AppPreferences.isTrustAllSSLCertificates());
				Response<Boolean> resLock = proxyEFatura.lockANOProcessIntegration().execute();
				// A failed HTTP call aborts the run; a successful reply whose body is not true
				// skips all work and leaves the remote lock alone.
				if (!resLock.isSuccessful()) {
					throw new RuntimeException("Erro a bloquear a integração da entidade: " + resLock.code() + " - " + resLock.message());
				}
				if (Boolean.TRUE.equals(resLock.body())) {
					locked = true;
					int apiVersion = 1;
					// Version choice: a successful body is used as is (e.g. 2); a successful empty
					// body, a 404 or a 400 falls back to 1; any other status, such as 500, aborts
					// the run before invoices are fetched.
					Response<Integer> resVersion = proxyFuturedoc.getApiVersionFatura().execute();
					if (resVersion.isSuccessful() && resVersion.body() != null) {
						apiVersion = resVersion.body();
					} else if (resVersion.isSuccessful() || resVersion.code() == 404 || resVersion.code() == 400) {
						//se o código for 404 ou 400 a versão da API é a 1
						apiVersion = 1;
					} else{
						throw new RuntimeException("Erro a obter a versão da API do FutureDoc: " + resVersion.code() + " - " + resVersion.message());
					}
					Response<String> resInvoices = proxyEFatura.getPendingInvoicesForANOProcessIntegration(apiVersion).execute();
					if (!resInvoices.isSuccessful() || resInvoices.body() == null) {
						throw new RuntimeException("Erro a obter os documentos pendentes: " + resInvoices.code() + " - " + resInvoices.message());
					}
					// The body must be a JSON object, and a missing invoices array means nothing
					// is pending. A non-object element throws ClassCastException, which the outer
					// catch logs, so later invoices in that list wait for the next run.
					JSONObject json = new JSONObject(resInvoices.body());
					JSONArray invoices = json.optJSONArray("invoices");
					if (invoices != null) {
						for (Object obj : invoices) {
							JSONObject invoice = (JSONObject) obj;
							getFormVariablesByWS(proxyEFatura, proxyFuturedoc, invoice, apiVersion);
						}
					}
				}
			} catch (Exception ex) {
				log.error("Erro inesperado na integração eFaturaGov <> FutureDoc!", ex);
			} finally {
				if (proxyEFatura != null && locked) {
					try {
						// An unlock failure is only logged, so the busy count below is still
						// lowered.
						proxyEFatura.unlockANOProcessIntegration().execute();
					} catch (Exception ex) {
						log.error("Ocorreu um erro a desbloquear a entidade!", ex);
					}
				}
				log.info("Fim execução integração eFaturaGov <> FutureDoc.");
				if (!ANOProcess.isGuiDisabled()) {
					ANOProcess.getServer().decBusyCount();
				}
			}
		}
	}

	/**
	 * Handles one invoice: it loads the attachments, creates the FutureDoc reference from the
	 * invoice json, uploads each attachment under that reference and records the outcome on
	 * eFaturaGov. Every failure is reported for this invoice and swallowed, so one bad invoice
	 * does not stop the loop in execute.
	 */
	private static void getFormVariablesByWS(EFaturaFdocProxy proxyEFatura, FutureDocProxy proxyFuturedoc, JSONObject invoice, int apiVersion) {
		// Stays -1 until the id is read; the catch uses this to skip error reporting when there is
		// no id to report against.
		long invoiceId = -1;
		try {
			invoiceId = invoice.getLong("invoiceId");
			// Recebemos o documento em json
			String json = invoice.getJSONObject("json").toString();

			//Obter anexos do documento
			Response<Base64Attachments> resAttach = proxyEFatura.getInvoiceAttachmentsForANOProcessIntegration(invoiceId).execute();
			// An invoice without attachments is marked in error and never sent to FutureDoc.
			if(!resAttach.isSuccessful() || resAttach.body() == null || resAttach.body().getAttachments()==null || resAttach.body().getAttachments().isEmpty()){
				Response<Void> res = proxyEFatura.setANOProcessIntegrationError(invoiceId, "fdoc.integracao.error.anexo.notfound", "Anexo nao encontrado").execute();
				if (!res.isSuccessful()) {
					log.error("Erro a obter o anexo: " + res.code() + " - " + res.message());
				}
				return;
			}
			List<Base64Attachment> attachments = resAttach.body().getAttachments();
			Response<String> resRef = proxyFuturedoc.createReferences(json).execute();
			if (resRef.isSuccessful() && resRef.body() != null) {
				String id;
				String token;
				String response = resRef.body();
				System.out.println("P: "+response);
				// An accepted reply is pipe-separated with key=value parts, so "OK|a=42|b=xyz"
				// gives id "42" and token "xyz". A reply with fewer than three parts throws and is
				// reported by the catch with its stack trace.
				if (response != null && response.startsWith("OK")) {
					String[] resSplit = response.split("\\|");
					id = resSplit[1].split("=")[1];
					token = resSplit[2].split("=")[1];
				} else {
					Response<Void> res = proxyEFatura.setANOProcessIntegrationError(invoiceId, "fdoc.integracao.error.rejected", response + " : " + json).execute();
					if (!res.isSuccessful()) {
						log.error("Erro a enviar o erro de integração para o eFaturaGov: " + res.code() + " - " + res.message());
					}
					return;
				}
				//Enviar anexos do documento
				int numAnexos = attachments.size();
				for(Base64Attachment attach: attachments){
					String fileName = attach.getFilename();
					//Se o nome do ficheiro não tiver extensão, é pdf
					byte[] bytes = Base64.decodeBase64(attach.getBase64());
					// A name without an extension gets .pdf, so "fatura" becomes "fatura.pdf"
					// while "scan.jpg" is kept. A lone attachment is sent as type FT; with two or
					// more, every one is sent as ATTACH.
					String name = fileName + (FilenameUtils.getExtension(fileName).isEmpty() ? ".pdf" : "");
					String type = numAnexos == 1 ? "FT" : "ATTACH";
					RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), bytes);
					// addUnsafeNonAscii lets non-ASCII file names into the header, which OkHttp's
					// plain add would reject.
					Headers headers = new Headers.Builder().addUnsafeNonAscii("Content-Disposition", "form-data; name=\"attachment\"; filename=\"" + name + "\"").build();
					MultipartBody.Part fileToUpload = MultipartBody.Part.create(headers, requestBody);
					Response<String> resAnexo = proxyFuturedoc.sendReferenceAnexo(id.trim(), token.trim(), name.trim(), type, fileToUpload).execute();
					// The answer is in the body ("OK", or the refusal under an HTTP 200), as for the record.
					String anexo = resAnexo.isSuccessful() ? resAnexo.body() : resAnexo.code() + " - " + resAnexo.message();
					System.out.println("A: "+anexo);
					//Se não receber um OK gerar erro, e avançar até ao próximo anexo a enviar
					if(anexo != null && anexo.startsWith("OK")){
						continue;
					}
					// A failed attachment is reported and the loop moves on to the next one; the
					// success call below still runs once the loop ends.
					Response<Void> res = proxyEFatura.setANOProcessIntegrationError(invoiceId, "fdoc.integracao.error.anexo.geral", "Erro ao enviar anexo : " + anexo).execute();
					if (!res.isSuccessful()) {
						log.error("Erro a enviar o erro de integração para o eFaturaGov: " + res.code() + " - " + res.message());
					}
				}
				// Stores the FutureDoc reference id against the invoice on eFaturaGov, with null
				// passed as the third argument.
				Response<Void> res = proxyEFatura.setANOProcessIntegrationSuccess(invoiceId, id, null).execute();
				if (!res.isSuccessful()) {
					log.error("Erro a enviar o sucesso de integração para o eFaturaGov: " + res.code() + " - " + res.message());
				}

			} else {
				System.out.println("Erro no WebService: " + resRef.code() + " - " + resRef.message());
				Response<Void> res = proxyEFatura.setANOProcessIntegrationError(invoiceId, "fdoc.integracao.error.geral", "Erro no WebService: " + resRef.code() + " - " + resRef.message()).execute();
				if (!res.isSuccessful()) {
					log.error("Erro a enviar o erro de integração para o eFaturaGov: " + res.code() + " - " + res.message());
				}
				return;
			}
		} catch (Exception ex) {
			// The error report can fail too, so it has its own catch that keeps the exception from
			// escaping into the loop in execute.
			try {
				log.error("Erro a integrar um documento " + invoiceId + "!", ex);
				if (invoiceId != -1) {
					Response<Void> res = proxyEFatura.setANOProcessIntegrationError(invoiceId, "fdoc.integracao.error.geral", ExceptionUtils.getStackTrace(ex)).execute();
					if (!res.isSuccessful()) {
						log.error("Erro a enviar o erro de integração para o eFaturaGov: " + res.code() + " - " + res.message());
					}
				}
			} catch (Exception ex2) {
				log.error("Erro a enviar o erro de integração para o eFaturaGov!", ex2);
			}
		}
	}

	/**
	 * Adapts execute to java.util.Timer so that scheduleAtFixedRate can invoke it on the timer
	 * thread.
	 */
	public static class EFaturaFuturedocTask extends TimerTask {

		public EFaturaFuturedocTask() {
			super();
		}

		@Override
		public void run() {
			execute();
		}
	}
}
