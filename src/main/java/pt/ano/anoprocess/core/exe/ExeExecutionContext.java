/*
 * Turns command-line options into a program name plus an ordered argument list, and prints both to
 * standard output; arguments come from plain or Base64-encoded options numbered from 1.
 */
package pt.ano.anoprocess.core.exe;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

import pt.ano.anoprocess.core.OptionParser;
import pt.ano.servletclient.context.AbstractExecutionContext;

public class ExeExecutionContext extends AbstractExecutionContext
{

    private final String program;
    private final List<String> arguments;

    public ExeExecutionContext(String program, List<String> arguments)
    {
        super();

        this.program = program;
        this.arguments = arguments;
    }

    /**
     * Reads "program" and then arg1, arg2 and so on in turn; at each index a plain argN wins over
     * argbN, and the scan stops at the first index where neither exists. Example: arg1 and argb2
     * present, arg3 and argb3 absent gives two arguments, and any arg4 is ignored. A missing
     * "program" leaves the name null.
     */
    public static ExeExecutionContext build(String[] args)
    {
        OptionParser options = OptionParser.parse(args);

        String program = options.getNamedArgument("program");
        System.out.println("Programa: " + program);
        System.out.println("Argumentos:");
        List<String> arguments = new LinkedList<>();
        int i = 1;
        String v;
        while (true)
        {
            if ((v = options.getNamedArgument("arg" + i)) != null)
            {
                arguments.add(v);
                System.out.println("  " + v);
            }
            else
            {
                if ((v = options.getNamedArgument("argb" + i)) != null)
                {
                    try
                    {
                        // argbN values are Base64 text whose bytes are read as UTF-8; the fallback
                        // in the catch reads them with the platform default charset.
                        v = new String(Base64.decodeBase64(v), "UTF-8");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        log.error("Erro a descodificar o argumento em Base64", ex);
                        v = new String(Base64.decodeBase64(v));
                    }
                    arguments.add(v);
                    System.out.println("  " + v);
                }
                else
                {
                    break;
                }
            }
            i++;
        }

        return new ExeExecutionContext(program, arguments);
    }

    public String getProgram()
    {
        return program;
    }

    public List<String> getArguments()
    {
        return arguments;
    }

}
