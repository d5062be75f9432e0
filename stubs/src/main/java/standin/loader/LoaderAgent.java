package standin.loader; public class LoaderAgent { public static void premain(String a, java.lang.instrument.Instrumentation i) {} }
