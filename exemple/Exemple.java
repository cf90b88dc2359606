// Exemple d'ús de telteNor.Edugestio (vegeu README.md):
//   validar CONCEPTE DATA
//   activar GRUP_PARTIT GRUP_ALUMNE NOM_ALUMNE CONCEPTE
import telteNor.Edugestio;

public class Exemple {
	public static void main(String[] args) throws Exception {
		Edugestio edugestio = new Edugestio();
		if (args[0].equals("validar"))
			System.out.println(edugestio.validarPagaments(args[1], args[2]));
		else if (args[0].equals("activar"))
			System.out.println(edugestio.activarPagamentAlumne(args[1], args[2], args[3], args[4]));
	}
}
