package zenrovik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The pet's values kept on the game server, at the address in the JAD's ZenroVik-Server property
 * followed by pet/ and the pet type. A GET answers the four values, satiety, drink, mood and
 * education, as text separated by spaces; a POST of the same text stores them.
 */
public class ServerTamagotchiDescription extends TamagotchiDescription {

    private String m_strPetUrl;

    public ServerTamagotchiDescription(ZenroVikMIDlet p_midlet) throws IOException {
        m_strPetUrl = p_midlet.getAppProperty("ZenroVik-Server") + "pet/" + p_midlet.getPetType();
        restoreFromServer();
    }

    public void restoreFromServer() throws IOException {
        String strValues = request(HttpConnection.GET, null).trim() + " ";
        int nValues[] = new int[4];
        int nStart = 0;
        for(int i = 0; i < nValues.length; i++) {
            int nEnd = strValues.indexOf(' ', nStart);
            nValues[i] = Integer.parseInt(strValues.substring(nStart, nEnd));
            nStart = nEnd + 1;
        }
        m_nSatiety = nValues[0];
        m_nDrink = nValues[1];
        m_nMood = nValues[2];
        m_nEducation = nValues[3];
    }

    protected void save() throws IOException {
        request(HttpConnection.POST, m_nSatiety + " " + m_nDrink + " " + m_nMood + " " + m_nEducation);
    }

    /**
     * This sends one request and returns the answer's text. An answer other than 200 throws.
     */
    private String request(String p_strMethod, String p_strBody) throws IOException {
        HttpConnection connection = (HttpConnection)Connector.open(m_strPetUrl);
        try {
            connection.setRequestMethod(p_strMethod);
            if(p_strBody != null) {
                OutputStream output = connection.openOutputStream();
                output.write(p_strBody.getBytes());
                output.close();
            }
            if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            InputStream input = connection.openInputStream();
            StringBuffer buffer = new StringBuffer();
            int nChar;
            while((nChar = input.read()) != -1) {
                buffer.append((char)nChar);
            }
            input.close();
            return buffer.toString();
        } finally {
            connection.close();
        }
    }
}
