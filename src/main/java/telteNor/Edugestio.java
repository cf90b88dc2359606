package telteNor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Edugestio {
	private List<String> cookies;
	private final String urlWeb = System.getProperty("edugestio.url", "https://www.edugestio.com");
	
	private List<String> getCookies() {
		return cookies;
	}


	private void setCookies(List<String> cookies) {
		this.cookies = cookies;
	}


	public ArrayList<String> validarPagaments(String concepte, String data) throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		// Authentication runs on every call, before any page is requested.
		autenticar();
		
		// crear URL i general POST (normalment necessari posar dades pel POST)
    	 StringBuilder postData = new StringBuilder();
	     String codiHtml = doPostPetition(urlWeb + "/gestor/pagamentsTPV/default.php", postData);
	     
	     // obtenir el codi del concepte indicat..
	     if (codiHtml.indexOf(concepte) == -1)
	    	 throw new IllegalArgumentException("El concepte no existeix: " + concepte);
	     codiHtml = codiHtml.split(Pattern.quote(concepte))[0];
	     // The concept's code sits just before its name, so only the last 7 characters are kept.
	     // For example "...value='1234'>" gives "'1234'>", then "'1234", and after the quote check
	     // "1234".
	     codiHtml = codiHtml.substring(codiHtml.length() - 7);
	     codiHtml = codiHtml.split("'>")[0];
	     if (codiHtml.substring(0,1).equals("'")){
	    	 codiHtml = codiHtml.split("'")[1];
	     }
	     
	     // afegir variables de cerca
	     addParametrePost(postData, "int_concepte", codiHtml);
	     addParametrePost(postData, "int_curs", "0");
	     addParametrePost(postData, "txt_search", "");
	     addParametrePost(postData, "busca_dia", data);
	     addParametrePost(postData, "busca_dia2", data);
	     addParametrePost(postData, "int_Pagat", "1");
	     addParametrePost(postData, "int_pag", "1");
	     
	     // Cridar POST newamb parametre la cerca
	     codiHtml = doPostPetition(urlWeb + "/gestor/pagamentsTPV/default.php", postData);
	     
	     // separar tabla, i a partir d'aqui obtenir noms
	     codiHtml = codiHtml.split("id=\"printTable\">")[1];
	     String [] alumnes = codiHtml.split("<tr onMouseover");
	     ArrayList<String> nomsAlumnesPagat = new ArrayList<String>();
	     for (String alumne : alumnes){
	    	 String [] dadesAlumne= alumne.split("<td class=\"textinfocaps\" align=\"center\" >");
	    	 // Fragments with fewer than three centred cells, such as the text before the first
	    	 // row, are skipped. The name is the third such cell.
	    	 if (dadesAlumne.length > 2)
	    		 nomsAlumnesPagat.add(dadesAlumne[2].split("</td>")[0]);
	     }
	     return nomsAlumnesPagat;
	}
	
	private void autenticar() throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		// obtenir si no es te les cookies, les agafa de la web
	     CookieHandler.setDefault(new CookieManager());
	     // The field is null until a response carries Set-Cookie, so the GET repeats until one
	     // does. Once set, later calls skip it.
	     while (getCookies() == null){
	    	 getCookieFromWeb();
	     }
	     
	     // autenticacio
	     StringBuilder postData = new StringBuilder();
	     addParametrePost(postData,"usu_login", System.getProperty("edugestio.usuari", ""));
	     addParametrePost(postData,"usu_pass", System.getProperty("edugestio.contrasenya", ""));
	     doPostPetition(urlWeb + "/accescontrol.php?id=", postData);
	     
	     // seleccionar centre
	     postData = new StringBuilder();
	     doPostPetition(urlWeb + "/redirect.php?id=311", postData);
	}
	
	public boolean activarPagamentAlumne(String grupPartit, String grupAlumne, String nomAlumne, String concepte) throws Exception, MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		autenticar();
		
		String llistaHTMLGrupAlumnes = getLlistaAlumnesGrupAlumnes(getURLAssignarAlumneAGrupPartit(grupPartit), grupAlumne);
		
		// The group's already-checked students are read before the update so they can be sent
		// again alongside the new one and are not dropped from the group.
		ArrayList<String> llistaCodisAlumnePreviamentSeleccionats = guardarAlumnesPreviamentSeleccionats(llistaHTMLGrupAlumnes);
		
		// The student group goes out as int_curs in the update.
		afegirAlumneAGrupPartit(llistaHTMLGrupAlumnes, llistaCodisAlumnePreviamentSeleccionats, grupAlumne, nomAlumne);
		
		actualitzarConcepte(concepte);
		
		// Always returns true. Failures surface only as exceptions.
		return true;
	}
	
	// retorna el URL que permet moure alumnes per assignar a grups.
	private String getURLAssignarAlumneAGrupPartit(String grupPartit) throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		/*
		 * ASSIGNAR ALUMNES A GRUPS DE PARTITS.
		 * crear URL, general POST i modifcar structura per separar partits
		 * */
       StringBuilder postData = new StringBuilder();
       String codiHtml = doPostPetition(urlWeb + "/gestor/grups/default.php", postData);
       codiHtml = codiHtml.split(Pattern.quote(grupPartit))[1];
       // The link needed is the second one after the group's name.
       codiHtml = codiHtml.split("a href=\"")[2];
       codiHtml = codiHtml.split("\" ")[0];
       
       // Una vegada amb el link correcte es crida per obtenir el numero de registre...
       return urlWeb + "/gestor/grups/" + codiHtml;
	}
	
	// retorna una llista amb els codis dels alumnes ja seleccionats en el grup
	private ArrayList<String>  guardarAlumnesPreviamentSeleccionats(String llistaHTMLGrupAlumnes){
		 /*
	       * obtenir els alumnes preseleccionats en el grup de partit, per no borrar-los. 
	       * Si el total de la consulta serien els pagats... com tenim el conjunt sencer,
	       * podem guardar-los per no esborrar-los:
	       */
	      int iniciCerca = 0;
	      ArrayList<String> llistaCodisAlumne = new ArrayList<String>();
	      while (iniciCerca > -1 ){
	    	  iniciCerca = llistaHTMLGrupAlumnes.indexOf("checked", iniciCerca);
	    	  
	    	  if (iniciCerca > -1){
			      // The code is the six characters that end two before "checked". For example
			      // `"123456" checked` yields 123456. "checked" must appear at least 8 characters
			      // in, or substring throws.
			      String tempCodi = llistaHTMLGrupAlumnes.substring(iniciCerca - 8, iniciCerca - 2);
			      if (isNumeric(tempCodi)){
			    	  llistaCodisAlumne.add(tempCodi);
			      }
			      // Step past this match so the next indexOf finds the following "checked". The
			      // loop ends once indexOf returns -1.
			      iniciCerca ++;
	    	  }
	      }
	      return llistaCodisAlumne;
	      
	}
	
	// indicar el grup d'alumne en el que es vol obtenir la llista d'alumnes.
	// informa tambe quins alumnes s'han "preseleccionat" en el grup de partit per no eliminar-los
	private String getLlistaAlumnesGrupAlumnes(String url, String grupAlumne) throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		// indicar grup, per obtenir llista 
	     StringBuilder postData = new StringBuilder();
	     addParametrePost(postData, "int_curs", grupAlumne);
	     return doPostPetition(url, postData);
		
	}
	
	private void afegirAlumneAGrupPartit(String htmlLlistaAlumnes, ArrayList<String> llistaCodisAlumnePreviamentSeleccionats,String grupAlumne, String nomAlumne) throws MalformedURLException, Exception{
		/*
		 * obtenir el codi de l'alumne (a partir del nom)
	     * 
	     * ADONAR-SE QUE SUCEEIX (des de web!) amb els espais
	     * a principi o final de nom o cognoms...... les cerques no donen el (aparent) mateix resultat.
	     * */
	
		if (htmlLlistaAlumnes.indexOf(nomAlumne) == -1)
			throw new Exception(
					"El nom de l'alumne no existeix. L'error més comú "
							+ "és que a la web el nom o els "
							+ "cognoms continguin espais al final, i per aquest motiu no coincideixen.");

		// The match group's key is the value of the page's int_gra_FK_gru_PK field.
		String codiGrupPartit = htmlLlistaAlumnes.split("name=\"int_gra_FK_gru_PK\"")[1].split("value=\"")[1].split("\"")[0];

		// The student's code is the first quoted value in the 25 characters before the first
		// occurrence of the name.
		htmlLlistaAlumnes = htmlLlistaAlumnes.split(Pattern.quote(nomAlumne))[0];
		htmlLlistaAlumnes = htmlLlistaAlumnes.substring(htmlLlistaAlumnes
				.length() - 25);
		String codiAlumne = htmlLlistaAlumnes.split("\"")[1];

		// afegir selecció al grup de partit...
		StringBuilder postData = new StringBuilder();
		// afegir ja els seleccionats anteriorment...
		for (String codiAlumnechecked : llistaCodisAlumnePreviamentSeleccionats) {
			addParametrePost(postData, "alumnes[]", codiAlumnechecked);
		}
		addParametrePost(postData, "alumnes[]", codiAlumne);

		addParametrePost(postData, "int_gra_FK_gru_PK", codiGrupPartit);
		addParametrePost(postData, "int_curs", grupAlumne);
		// update web
		doPostPetition(
				urlWeb + "/gestor/grups/update2.php?",
				postData);
	}
	
	private StringBuilder addParametrePost(
			StringBuilder postData, String clau, String valor)
			throws UnsupportedEncodingException {
		// afegir a format URL
		if (postData.length() != 0)
		    postData.append('&');
		postData.append(URLEncoder.encode(clau, "ISO-8859-1"));
		postData.append('=');
		postData.append(URLEncoder.encode(valor, "ISO-8859-1"));
		return postData;
	}
	
	private String doPostPetition(String sUrl, StringBuilder postData) throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException {
		//serveix per fer crides al seript de la web de forma POST
		URL url = new URL(sUrl);
		// ISO-8859-1 is used here, in addParametrePost and when reading the reply, so request and
		// response text stay in one charset.
		byte[] postDataBytes = postData.toString().getBytes("ISO-8859-1");
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		
		// afegir cookies rebudes a la web, indispesables
        for (String cookie : getCookies()) {
            // Only the name=value pair is sent. Attributes after the first ';' are dropped.
            conn.addRequestProperty("Cookie", cookie.split(";")[0]);
        }
        
        // trametre en forma POST
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.getOutputStream().write(postDataBytes);
		conn.getOutputStream().close();
		
		// capturar dades i retornar codi HTML de la pàgina
		Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));
		String codiHtml = "";
		// Reads one character at a time until the stream returns -1.
		for (int c; (c = in.read()) >= 0;)
			codiHtml += (char) c;
		in.close();
		return codiHtml;
	}
	
	private void getCookieFromWeb() throws IOException {
		//obtenir cookie
		URL url = new URL(urlWeb + "/default.php");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		setCookies(conn.getHeaderFields().get("Set-Cookie"));
		conn.disconnect();
	}
	
	private static boolean isNumeric(String str) {
		// Accepts an optional minus sign and an optional decimal part.
		return str.matches("-?\\d+(\\.\\d+)?");
	}
	
	private void actualitzarConcepte(String concepte) throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException{
		// obtenir el URL per a modificar el concepte i enviar el postData per actualitzar el concepte
		StringBuilder postData = new StringBuilder();
		doPostPetition(getURLModificarConcepte(concepte), postData);
	}
	
	private String getURLModificarConcepte(String concepte)throws MalformedURLException, UnsupportedEncodingException, ProtocolException, IOException {
		// obtenir el codi del concepte a modificar
		StringBuilder postData = new StringBuilder();
	    addParametrePost(postData, "txt_search", concepte);
	    String codiHtml = doPostPetition(urlWeb + "/gestor/conceptesTPV/default.php", postData);
	    // The URL is taken from the text after the third occurrence of the concept. Fewer
	    // occurrences throw ArrayIndexOutOfBoundsException.
	    codiHtml = codiHtml.split(Pattern.quote(concepte))[3];
	    return urlWeb + "/gestor/conceptesTPV/" + codiHtml.split("<a href=\"")[1].split("\"")[0];
	}
}
