/*
 * Turns command-line arguments and the JVM options returned by a JvmOptionsLoader into one
 * ParsedArguments value, from which configure and run argument lists are later built. The
 * constructor does all the work. It picks a legacy option mapping from the jar's product name. It
 * walks the arguments once to collect flags, properties, "-J" and "--J" options and a trailing
 * [host][:port][/context] argument. It then filters the loaded JVM options, since that pass checks
 * them against what the arguments set. Any contradiction or unknown input prints a message and
 * ends the JVM through System.exit.
 */
package com.jetbrains.bundle.jar.cli.command.impl;

import com.jetbrains.bundle.jar.JarBuildProperty;
import com.jetbrains.bundle.jar.api.BundleFlag;
import com.jetbrains.bundle.jar.api.BundleFlagValue;
import com.jetbrains.bundle.jar.api.BundlePropertyDescriptor;
import com.jetbrains.bundle.jar.api.LegacyOption;
import com.jetbrains.bundle.jar.api.ProductSpecificJvmOptionToBundlePropertyMapping;
import com.jetbrains.bundle.jar.api.impl.DummyJvmOptionToBundlePropertyMapping;
import com.jetbrains.bundle.jar.api.impl.HubJvmOptionsToBundlePropertyMapping;
import com.jetbrains.bundle.jar.api.impl.YouTrackJvmOptionToBundlePropertyMapping;
import com.jetbrains.bundle.jar.jvmoption.JvmOptionsLoader;
import com.jetbrains.service.util.BundleProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static java.lang.String.format;
import static java.lang.System.exit;

/**
 * ConfigurePropertiesParser gets command arguments and JVM options from the command line and tries to construct
 * from that Bundle options and plain JVM options used to run bundle process:
 * <p/>
 * Bundle Options have forms of
 * --<bundle option name>=<value>
 * or
 * --<bundle option name> <option value>
 * and are collected as bundle properties.
 * <p/>
 * JVM options have forms of
 * -D<jvm option name>=<value>
 * These options can contain legacy options that are mapped to bundle properties or flags.
 * <p/>
 * Persistent JVM options have form of -J<jvm option>, ad-hoc JVM options that apply to the current run only
 * have form of --J<jvm option>.
 */
public class ConfigurePropertiesParser {

  /**
   * Prefix of bundle properties; "--J" also starts with it, so the argument loop must test for
   * one-time JVM options before testing for properties.
   */
  @NotNull
  static final String PROPERTY_PREFIX = "--";

  @NotNull
  private final static String PROPERTY_VALUE_SEPARATOR = "=";

  /**
   * Arguments with this prefix are kept whole, prefix included, and
   * collectConfigureCommandArguments passes them on unchanged.
   */
  @NotNull
  static final String PERSISTENT_JVM_OPTION_PREFIX = "-J";

  /**
   * Arguments with this prefix are kept whole; it is also the prefix the collect methods put in
   * front of plain JVM options.
   */
  @NotNull
  private static final String ONETIME_JVM_OPTION_PREFIX = "--J";

  /**
   * Raw arguments; a property given as "--name value" uses two entries, so the parse loop advances
   * its index itself.
   */
  @NotNull
  private final List<String> myArgsFromCli;

  /**
   * Loaded once in the constructor; parsePlainJvmOptions filters this list and the memory option
   * check searches it for an exact string.
   */
  @NotNull
  private final List<String> myJvmOptionsFromCli;

  @NotNull
  private final Properties myJarProperties;

  /**
   * Filled entirely during construction; getParsedArguments returns this same mutable object.
   */
  private final ParsedArguments myParsedArguments;

  /**
   * Decides which "-D" keys count as legacy options and which map to bundle flags.
   */
  private final ProductSpecificJvmOptionToBundlePropertyMapping myJvmOptionToBundlePropertyMapping;

  public ConfigurePropertiesParser(@NotNull List<String> argsFromCli,
                                   @NotNull JvmOptionsLoader jvmOptionsLoader,
                                   @NotNull Properties jarProperties) {
    // Assigned first because the mapping lookup on the next line and printUsageAndQuit both read
    // the product name from these properties.
    myJarProperties = jarProperties;
    myJvmOptionToBundlePropertyMapping = getProductSpecificJvmOptionToBundlePropertyMapping();
    myJvmOptionsFromCli = jvmOptionsLoader.load();
    myArgsFromCli = argsFromCli;
    myParsedArguments = new ParsedArguments();
    // Runs last because it reads every field set above; any failure inside ends the process before
    // the constructor returns.
    parseCommandArguments();
  }

  /**
   * Classifies each argument in a fixed order, then filters the loaded JVM options. Flags are
   * tried first and "--J" before the generic "--" test, because both can share the "--" prefix
   * with a property. Anything else is accepted only in the last two positions; for ["--a=1",
   * "8080"] the first becomes property a with value 1 and "8080" goes to parseHostPortContext.
   */
  private void parseCommandArguments() {
    for (int i = 0; i < myArgsFromCli.size(); i++) {
      String argument = myArgsFromCli.get(i);
      BundleFlag bundleFlag = BundleFlag.resolveFlag(argument);
      if (bundleFlag != null) {
        addFlag(bundleFlag);
      }
      else if (argument.startsWith(ONETIME_JVM_OPTION_PREFIX)) {
        processJvmOption(argument, ONETIME_JVM_OPTION_PREFIX, myParsedArguments.resolvedOneTimeJvmOptionsFromArguments);
      }
      else if (argument.startsWith(PERSISTENT_JVM_OPTION_PREFIX)) {
        processJvmOption(argument, PERSISTENT_JVM_OPTION_PREFIX, myParsedArguments.resolvedPersistentJvmOptionsFromArguments);
      }
      else if (argument.startsWith(PROPERTY_PREFIX)) {
        // Searching from after "--" finds the first "=", and later ones stay in the value:
        // "--name=a=b" gives name "name" and value "a=b". A repeated property overwrites the
        // earlier value in the map.
        int sepPos = argument.indexOf(PROPERTY_VALUE_SEPARATOR, PROPERTY_PREFIX.length());
        if (sepPos == -1) {
          // Two-token form: the next argument is taken as the value whatever it looks like, so
          // "--name --other" stores "--other" and skips it as an argument.
          i++;
          if (i < myArgsFromCli.size()) {
            myParsedArguments.resolvedBundleProperties.put(argument.substring(PROPERTY_PREFIX.length()), myArgsFromCli.get(i));
          }
          else {
            System.out.println(format("No value is specified for the %s option", argument));
            printUsageAndQuit();
          }
        }
        else {
          String bundlePropertyName = argument.substring(PROPERTY_PREFIX.length(), sepPos);
          String bundlePropertyValue = argument.substring(sepPos + 1, argument.length());
          myParsedArguments.resolvedBundleProperties.put(bundlePropertyName, bundlePropertyValue);
        }
      }
      else if (i == myArgsFromCli.size() - 1 || i == myArgsFromCli.size() - 2) {
        parseHostPortContext(i, myParsedArguments);
      }
      else {
        System.out.println(format("Unknown argument %s", argument));
        printUsageAndQuit();
      }
    }

    // Must follow the loop, because the plain JVM option pass compares against the flags,
    // properties and "-J"/"--J" options collected above.
    parsePlainJvmOptions();
  }

  /**
   * Handles one "-J" or "--J" argument. Only "-D" options are inspected: "--J-Dfoo=bar" yields key
   * "foo" and value "bar", and "--J-Dfoo" yields key "foo" with an empty value because a "=" is
   * appended before splitting. Other options, such as "-J-Xmx2g", are stored unchanged. A legacy
   * key not propagated under its own name is rejected when it has a property descriptor and
   * dropped without a message otherwise.
   */
  private void processJvmOption(@NotNull String argument, @NotNull String jvmOptionPrefix, @NotNull Collection<String> resultCollection) {
    if (argument.startsWith(jvmOptionPrefix + "-D")) {
      String jvmOptionKeyAndValue = argument.substring((jvmOptionPrefix + "-D").length(), argument.length());
      if (!jvmOptionKeyAndValue.contains(PROPERTY_VALUE_SEPARATOR)) jvmOptionKeyAndValue += PROPERTY_VALUE_SEPARATOR;
      String jvmOptionKey = jvmOptionKeyAndValue.substring(0, jvmOptionKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR));
      String jvmOptionValue = jvmOptionKeyAndValue
        .substring(jvmOptionKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR) + 1, jvmOptionKeyAndValue.length());
      LegacyOption legacyOption = myJvmOptionToBundlePropertyMapping.get(jvmOptionKey);
      // Unknown keys and legacy keys kept under their own name still go through the flag check;
      // only a key with no flag mapping is stored.
      if (legacyOption == null || legacyOption.shouldBePropagatedWithLegacyName()) {
        BundleFlagValue bundleFlagValue = myJvmOptionToBundlePropertyMapping.resolveBundleFlagValue(jvmOptionKey, jvmOptionValue);
        if (bundleFlagValue != null) {
          // A value that sets the flag must be given as the flag itself; a value that leaves it
          // unset is neither stored nor reported.
          if (bundleFlagValue.isSet()) {
            System.out.println(format(
              "JVM option %s is legacy and could not be passed as %s jvm option prefixed with %s, set flag %s instead",
              jvmOptionKey,
              jvmOptionPrefix.equals(ONETIME_JVM_OPTION_PREFIX) ? "one time" : "persistent",
              jvmOptionPrefix,
              bundleFlagValue.getBundleFlag().getFlag()
            ));
            printUsageAndQuit();
          }
        }
        else {
          // The whole argument, prefix included, goes into the collection.
          resultCollection.add(argument);
        }
      }
      else {
        // The message names the replacement form: "--name=<value>" for a PROPERTY descriptor,
        // "--J-Dname=<value>" for any other type.
        BundlePropertyDescriptor bundlePropertyDescriptor = legacyOption.getBundlePropertyDescriptor();
        if (bundlePropertyDescriptor != null) {
          System.out.println(format(
            "JVM option %s is legacy and could not be passed as %s jvm option prefixed with %s, set argument %s%s=<value> instead",
            jvmOptionKey,
            jvmOptionPrefix.equals(ONETIME_JVM_OPTION_PREFIX) ? "one time" : "persistent",
            jvmOptionPrefix,
            bundlePropertyDescriptor.propagationType() == BundlePropertyDescriptor.PropagationType.PROPERTY ? PROPERTY_PREFIX : ONETIME_JVM_OPTION_PREFIX + "-D",
            bundlePropertyDescriptor.getName()
          ));
          printUsageAndQuit();
        }
      }
    }
    else {
      resultCollection.add(argument);
    }
  }

  private void parseHostPortContext(int argBase, @NotNull ParsedArguments parsedArguments) {
    String argument = myArgsFromCli.get(argBase);

    // Used only to mention the legacy base URL option in the contradiction messages below.
    String legacyJvmOptionForBaseUrl = myJvmOptionToBundlePropertyMapping.resolveLegacyJvmOption(BundleProperty.BASE_URL.getName());

    String source = argument;
    int colonIndex = source.indexOf(':');
    String myHost = null;
    if (colonIndex != -1) {
      myHost = source.substring(0, colonIndex);
      String listenAddress = parsedArguments.resolvedBundleProperties.get(BundleProperty.LISTEN_ADDRESS.getName());
      if (listenAddress == null) {
        parsedArguments.resolvedBundleProperties.put(BundleProperty.LISTEN_ADDRESS.getName(), myHost);
      }
      else {
        // An equal listen address is accepted without a message.
        if (!listenAddress.equals(myHost)) {
        System.out.println(format(
          "Listen address that was set in the last command line argument %s contradicts with property %s%s. " +
          "Please remove last parameter %s and use properties %s%s and %s%s for setting listen address and listen port parameters. " +
          "Service will be started on context taken from base URL defined by property %s%s %s",
          argument,
          PROPERTY_PREFIX, BundleProperty.LISTEN_ADDRESS.getName(),
          argument,
          PROPERTY_PREFIX, BundleProperty.LISTEN_ADDRESS.getName(), PROPERTY_PREFIX, BundleProperty.LISTEN_PORT.getName(),
          PROPERTY_PREFIX, BundleProperty.BASE_URL.getName(),
          legacyJvmOptionForBaseUrl != null ? "(or by legacy jvm option [" + legacyJvmOptionForBaseUrl + "]) " : ""
        ));
        printUsageAndQuit();
        }
      }

      // Only the text after the first colon is left for context and port parsing.
      source = source.substring(colonIndex + 1);
    }

    int slashIndex = source.indexOf('/');
    if (slashIndex != -1) {
      // Everything from the first slash on, slash included, becomes the context.
      parsedArguments.resolvedListenContext = source.substring(slashIndex);
      source = source.substring(0, slashIndex);
    }

    int myPort;
    try {
      myPort = Integer.parseInt(source);
    }
    catch (NumberFormatException e) {
      // The wording depends on whether a host was found and on position; only the last argument
      // gets the hint about jetty configuration files.
      if (myHost != null) {
        System.out.println(format("Invalid listen port is set in the last command line argument %s", source));
      }
      else {
        if (argBase == myArgsFromCli.size() - 1) {
          System.out.println(format(
            "Unknown parameter %s is passed. Note that customized jetty configuration file is not supported any longer." +
            " See product documentation on how to enable SSL and customize jetty server parameters", argument));
        }
        else {
          System.out.println(format("Unknown parameter %s is passed", argument));
        }
      }
      printUsageAndQuit();
      // System.exit never returns normally, but the compiler cannot know that; this return keeps
      // myPort definitely assigned for the code below.
      return;
    }

    // A port already given by property must agree: a non-numeric property value ends the process,
    // and a different number is reported as a contradiction.
    String listenPortAsString = parsedArguments.resolvedBundleProperties.get(BundleProperty.LISTEN_PORT.getName());
    if (listenPortAsString == null) {
      parsedArguments.resolvedBundleProperties.put(BundleProperty.LISTEN_PORT.getName(), String.valueOf(myPort));
    }
    else {
      int bundleListenPort;
      try {
        bundleListenPort = Integer.parseInt(listenPortAsString);
      }
      catch (NumberFormatException e) {
        printErrorMessageAndQuit(format("Can not parse port number from property %s", getBundlePropertyWithValue(BundleProperty.LISTEN_PORT, listenPortAsString)));
        return;
      }

      if (bundleListenPort != myPort) {
        System.out.println(format(
          "Listen port defined by the command line argument %s contradicts with property %s%s. " +
          "Please remove argument %s and use %s (service will be started on context taken from base URL defined by property %s%s %s)",
          argument,
          PROPERTY_PREFIX, BundleProperty.LISTEN_PORT.getName(),
          argument,
          myHost == null ? format("property %s%s for setting listen port", PROPERTY_PREFIX, BundleProperty.LISTEN_PORT.getName()) :
          format("properties %s%s and %s%s for setting listen address and port parameters", PROPERTY_PREFIX, BundleProperty.LISTEN_ADDRESS.getName(),
                 PROPERTY_PREFIX, BundleProperty.LISTEN_PORT.getName()),
          PROPERTY_PREFIX,
          BundleProperty.BASE_URL.getName(),
          legacyJvmOptionForBaseUrl != null ? "(or by legacy jvm option [" + legacyJvmOptionForBaseUrl + "])" : ""

        ));
        printUsageAndQuit();
      }
    }

    // Reaching here means the positional argument sat second-to-last, so the argument after it is
    // unknown and the process ends even though parsing succeeded.
    if (argBase == myArgsFromCli.size() - 2) {
      System.out.println(format("Unknown parameter %s is passed" +
                                ". Note that customized jetty configuration file is not supported any longer. See product documentation on how to enable SSL and customize jetty server parameters", myArgsFromCli.get(argBase + 1)));
      printUsageAndQuit();
    }
  }

  /**
   * Already fully populated, since the constructor returns only when no check ended the process.
   */
  public ParsedArguments getParsedArguments() {
    return myParsedArguments;
  }

  /**
   * Exits with status 0 after the message, as printUsageAndQuit does.
   */
  private void printErrorMessageAndQuit(String errorMessage) {
    System.out.println(errorMessage);
    exit(0);
  }

  /**
   * Prints usage and ends the JVM with status 0 through System.exit, so statements after any call
   * to it do not run; the product name is read only for the jvmoptions file hint.
   */
  private void printUsageAndQuit() {
    String product = JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties);
    System.out.println("Usage: product.jar [<argument>]* [host][:port]");
    System.out.println("       product.jar stop");
    System.out.println("       product.jar configure <argument1> <argument2> ...");
    System.out.println("");
    System.out.println("Arguments (<argument>) can be the following:");
    System.out.println("");
    System.out.println("       " + PROPERTY_PREFIX + "<property name>" + PROPERTY_VALUE_SEPARATOR + "<property value>");
    System.out.println("         changes the value of the specified property");
    System.out.println("");
    System.out.println("       " + PROPERTY_PREFIX + "<property name> <property value>");
    System.out.println("         changes the value of the specified property");
    System.out.println("");
    System.out.println("       " + PERSISTENT_JVM_OPTION_PREFIX + "<JVM option>");
    System.out.println("         adds the specified JVM option to the Product JVM options list persistently. ");
    System.out.println("         Specified value will be applied to the next run even if the option won't be specified in the command line. ");
    System.out.println("         For example: " + PERSISTENT_JVM_OPTION_PREFIX + "-XX:MaxMetaspaceSize=350m or " +
                       PERSISTENT_JVM_OPTION_PREFIX + "-Djetbrains.http.request.header.buffer.size=8192");
    System.out.println("         See additional comments in the file \"conf\\" + product + ".jvmoptions\"");
    System.out.println("");
    System.out.println("       " + ONETIME_JVM_OPTION_PREFIX + "<JVM option>");
    System.out.println("         ad-hoc JVM option added to the Product JVM options list for the current run only, ");
    System.out.println("         For example: " + ONETIME_JVM_OPTION_PREFIX + "-XX:MaxMetaspaceSize=350m or " +
                       ONETIME_JVM_OPTION_PREFIX + "-Djetbrains.http.request.header.buffer.size=8192");
    System.out.println("         See additional comments in the file \"conf\\" + product + ".jvmoptions\"");
    System.out.println("");
    System.out.println("       " + "--debug");
    System.out.println("");
    System.out.println("       " + "--no-browser");
    exit(0);
  }

  /**
   * Returns true only for options that pass every branch. Debugger options print a notice and stay
   * with the launcher. A fixed list of "-Dname=" options is dropped without a message, and
   * "-Djetty.home=" ends the process. Heap and metaspace sizes end it unless the loaded options
   * contain exactly "-Dallow.launcher.memory.settings=true"; in that case they stay with the
   * launcher and a notice is printed.
   */
  private boolean checkIfPlainJvmOptionShouldBePropagatedToBundle(@NotNull String jvmOption) {
    String productName = JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties);
    if (jvmOption.equals("-Xdebug") ||
        jvmOption.equals("-Xnoagent") ||
        jvmOption.startsWith("-Xrunjdwp:") ||
        jvmOption.startsWith("-agentlib:jdwp") ||
        jvmOption.startsWith("-Djava.compiler")) {
      System.out.println(format("Debug JVM option %s is applied to the jar launcher process only, " +
                                "but not to the nested %s process, argument --J-[s]debug[:<port>] can be added to the command line " +
                                "in order to enable debug interface of %s",
                                jvmOption, productName, productName));
    }
    else if (jvmOption.startsWith(constructJvmOptionWithoutValue("jetbrains.jar.restore.binaries")) ||
             jvmOption.startsWith(constructJvmOptionWithoutValue("product.home")) ||
             jvmOption.startsWith(constructJvmOptionWithoutValue("jetbrains.bundle.disable.embedded.launcher.in.jar")) ||
             jvmOption.startsWith(constructJvmOptionWithoutValue("bundle.new.jar.youtrack.version")) ||
             jvmOption.startsWith(constructJvmOptionWithoutValue("allow.launcher.memory.settings"))) {
      //pass nothing
    }
    else if (jvmOption.startsWith(constructJvmOptionWithoutValue("jetty.home"))) {
      printErrorMessageAndQuit(format(
        "JVM option jetty.home no longer affects the folder where %s application binaries are stored. Use JVM option %s instead", productName,
        "product.home"));
    }
    else if (jvmOption.startsWith("-Xmx") || jvmOption.startsWith("-Xms") ||
             jvmOption.startsWith("-XX:PermSize") || jvmOption.startsWith("-XX:MaxPermSize") ||
             jvmOption.startsWith("-XX:MetaspaceSize") || jvmOption.startsWith("-XX:MaxMetaspaceSize")) {
      // Exact string match: the option must be written with the value "true" exactly as shown.
      if (!myJvmOptionsFromCli.contains("-Dallow.launcher.memory.settings=true")) {
        printErrorMessageAndQuit(format(
          "JVM option %s is not supported, please remove that and add argument --J%s to the command line right after the jar file name instead.",
          jvmOption, jvmOption));
      }
      else {
        System.out.println(format(
          "JVM option %s is applied to the launcher process only, set argument --J%s to the command line right after the jar file name " +
          "in order to apply this option to the main %s process.",
          jvmOption, jvmOption, productName));
      }
    }
    else {
      return true;
    }
    return false;
  }

  /**
   * Sorts each accepted option. Options without "-D" are kept as plain JVM options. "-D" options
   * are split as in processJvmOption and resolved through the mapping: flag keys set or check a
   * flag, other unknown keys are checked against "-J-D"/"--J-D" arguments and kept, and legacy
   * keys become a bundle property or a one-time "--J-D" option. Legacy keys may also be kept under
   * their legacy name.
   */
  private void parsePlainJvmOptions() {
    for (String jvmOptionFromCli : myJvmOptionsFromCli) {
      if (!checkIfPlainJvmOptionShouldBePropagatedToBundle(jvmOptionFromCli)) {
        continue;
      }

      if (!jvmOptionFromCli.startsWith("-D")) {
        myParsedArguments.resolvedPlainJvmOptions.add(jvmOptionFromCli);
        continue;
      }

      // Drops "-D"; "-Dfoo" becomes "foo=", so the key is "foo" and the value is empty.
      String jvmOptionKeyAndValue = jvmOptionFromCli.substring(2, jvmOptionFromCli.length());
      if (!jvmOptionKeyAndValue.contains(PROPERTY_VALUE_SEPARATOR)) jvmOptionKeyAndValue += PROPERTY_VALUE_SEPARATOR;
      String jvmOptionKey = jvmOptionKeyAndValue.substring(0, jvmOptionKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR));
      String jvmOptionValue = jvmOptionKeyAndValue
        .substring(jvmOptionKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR) + 1, jvmOptionKeyAndValue.length());

      LegacyOption legacyOption = myJvmOptionToBundlePropertyMapping.get(jvmOptionKey);
      if (legacyOption == null) {
        BundleFlagValue bundleFlagValue = myJvmOptionToBundlePropertyMapping.resolveBundleFlagValue(jvmOptionKey, jvmOptionValue);
        if (bundleFlagValue != null) {
          // A set value adds the flag; an unset value conflicts only when the same flag was given
          // on the command line and is otherwise ignored.
          if (bundleFlagValue.isSet()) {
            myParsedArguments.resolvedFlags.add(bundleFlagValue.getBundleFlag());
          }
          else if (myParsedArguments.resolvedFlags.contains(bundleFlagValue.getBundleFlag())) {
            System.out.println(format("JVM option %s and flag %s from command line contradicts",
                                      jvmOptionKey,
                                      bundleFlagValue.getBundleFlag().getFlag()
            ));
            printUsageAndQuit();
          }
        }
        else {
          // Ends the process on a clash, so a kept option never disagrees with a "-J-D" or "--J-D"
          // argument of the same key.
          checkAgainstJvmOptionsFromArguments(jvmOptionKey, jvmOptionValue);
          myParsedArguments.resolvedPlainJvmOptions.add(jvmOptionFromCli);
        }
      }
      else {
        if (legacyOption.shouldBePropagatedWithLegacyName()) {
          myParsedArguments.resolvedPlainJvmOptions.add(jvmOptionFromCli);
        }
        BundlePropertyDescriptor bundlePropertyDescriptor = legacyOption.getBundlePropertyDescriptor();
        if (bundlePropertyDescriptor != null) {
          // The converted value is what gets compared and stored; the message below shows the raw
          // value.
          String jvmOptionValueConvertedToBundleFormat = legacyOption.convertValue(jvmOptionValue);

          // The existing value comes from the property map for PROPERTY descriptors and from the
          // one-time options otherwise; null means the command line did not set it.
          String bundlePropertyValue = bundlePropertyDescriptor.propagationType() == BundlePropertyDescriptor.PropagationType.PROPERTY ?
                                       myParsedArguments.resolvedBundleProperties.get(bundlePropertyDescriptor.getName()) :
                                       findJvmOptionValue(bundlePropertyDescriptor.getName(), myParsedArguments.resolvedOneTimeJvmOptionsFromArguments, ONETIME_JVM_OPTION_PREFIX + "-D");

          // With no existing value, or an equal one, the converted value is stored; storing an
          // equal value changes nothing.
          if (bundlePropertyValue != null && !bundlePropertyValue.equals(jvmOptionValueConvertedToBundleFormat)) {
            System.out.println(format("JVM option %s and argument %s%s from command line define the same parameter but have incompatible values: %s and %s",
                                      jvmOptionKey,
                                      bundlePropertyDescriptor.propagationType() == BundlePropertyDescriptor.PropagationType.PROPERTY ?
                                      PROPERTY_PREFIX :
                                      ONETIME_JVM_OPTION_PREFIX + "-D",
                                      bundlePropertyDescriptor.getName(),
                                      jvmOptionValue,
                                      bundlePropertyValue
            ));
            printUsageAndQuit();
          }
          else {
            if (bundlePropertyDescriptor.propagationType() == BundlePropertyDescriptor.PropagationType.PROPERTY) {
              myParsedArguments.resolvedBundleProperties.put(bundlePropertyDescriptor.getName(), jvmOptionValueConvertedToBundleFormat);
            }
            else {
              // Built in the same form as a one-time argument: name "x" with converted value "1"
              // gives "--J-Dx=1".
              myParsedArguments.resolvedOneTimeJvmOptionsFromArguments.add(ONETIME_JVM_OPTION_PREFIX + "-D" + bundlePropertyDescriptor.getName() + PROPERTY_VALUE_SEPARATOR + jvmOptionValueConvertedToBundleFormat);
            }
          }
        }
      }
    }
  }

  /**
   * Compares one plain "-D" key and value with every persistent and one-time argument; each
   * comparison may end the process.
   */
  private void checkAgainstJvmOptionsFromArguments(@NotNull String jvmOptionKey,
                                                   @NotNull String jvmOptionValue) {
    for (String jvmOptionFromArguments : myParsedArguments.resolvedPersistentJvmOptionsFromArguments) {
      checkJvmOptionConflict(jvmOptionKey, jvmOptionValue, jvmOptionFromArguments, PERSISTENT_JVM_OPTION_PREFIX + "-D");
    }
    for (String jvmOptionFromArguments : myParsedArguments.resolvedOneTimeJvmOptionsFromArguments) {
      checkJvmOptionConflict(jvmOptionKey, jvmOptionValue, jvmOptionFromArguments, ONETIME_JVM_OPTION_PREFIX + "-D");
    }
  }

  /**
   * Returns the value of the first matching entry in the collection's iteration order, or null.
   * Entries without "=" are skipped. The name is read by removing jvmOptionPrefix.length()
   * characters from the front and stopping at the first "=", so "--J-Dx=1" with prefix "--J-D"
   * gives name "x" and value "1".
   */
  private static String findJvmOptionValue(@NotNull String jvmOptionName,
                                           @NotNull Collection<String> prefixedJvmOptions,
                                           @NotNull String jvmOptionPrefix
                                          ) {
    for (String prefixedJvmOption : prefixedJvmOptions) {
      int indexOfValueSeparator = prefixedJvmOption.indexOf(PROPERTY_VALUE_SEPARATOR);
      if (indexOfValueSeparator == -1) {
        continue;
      }
      String currentJvmOptionName = prefixedJvmOption.substring(jvmOptionPrefix.length(), indexOfValueSeparator);
      String currentJvmOptionValue = prefixedJvmOption.substring(indexOfValueSeparator + PROPERTY_VALUE_SEPARATOR.length(), prefixedJvmOption.length());
      if (jvmOptionName.equals(currentJvmOptionName)) {
        return currentJvmOptionValue;
      }
    }
    return null;
  }


  /**
   * Entries without the given "-D" prefix, such as "-J-Xmx2g", are ignored. A missing "=" is
   * appended first, so "--J-Dfoo" compares as an empty value. The same key with the same value
   * passes; only differing values end the process.
   */
  private void checkJvmOptionConflict(@NotNull String jvmOptionKey,
                                      @NotNull String jvmOptionValue,
                                      @NotNull String prefixedJvmOptionFromArguments,
                                      @NotNull String prefix) {
    if (prefixedJvmOptionFromArguments.startsWith(prefix)) {
      String jvmOptionFromArgumentsKeyAndValue = prefixedJvmOptionFromArguments.substring(prefix.length(), prefixedJvmOptionFromArguments.length());
      if (!jvmOptionFromArgumentsKeyAndValue.contains(PROPERTY_VALUE_SEPARATOR)) jvmOptionFromArgumentsKeyAndValue += PROPERTY_VALUE_SEPARATOR;
      String jvmOptionFromArgumentsKey = jvmOptionFromArgumentsKeyAndValue.substring(0, jvmOptionFromArgumentsKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR));
      String jvmOptionFromArgumentsValue = jvmOptionFromArgumentsKeyAndValue
        .substring(jvmOptionFromArgumentsKeyAndValue.indexOf(PROPERTY_VALUE_SEPARATOR) + 1, jvmOptionFromArgumentsKeyAndValue.length());

      if (jvmOptionFromArgumentsKey.equals(jvmOptionKey) && !jvmOptionFromArgumentsValue.equals(jvmOptionValue)) {
        System.out.println(format("%s has been set twice with two different values: %s and %s. Please leave the only valid one",
                                  jvmOptionKey,
                                  jvmOptionValue,
                                  jvmOptionFromArgumentsValue
        ));
        printUsageAndQuit();
      }
    }
  }

  /**
   * True when any argument starts with "-J"; "--J" arguments do not match because their second
   * character is "-".
   */
  static boolean containsPersistentJvmOptions(List<String> arguments) {
    for (String argument : arguments) {
      if (argument.startsWith(PERSISTENT_JVM_OPTION_PREFIX)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for any argument starting with "--" other than "--J"; no flag lookup is made here.
   */
  static boolean containsBundleProperties(List<String> arguments) {
    for (String argument : arguments) {
      if (argument.startsWith(PROPERTY_PREFIX) && !argument.startsWith(ONETIME_JVM_OPTION_PREFIX)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True for an empty list; false at the first argument BundleFlag does not resolve.
   */
  static boolean containsBundleFlagsOnly(List<String> arguments) {
    for (String argument : arguments) {
      if (BundleFlag.resolveFlag(argument) == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * A flag given twice is recorded once.
   */
  private void addFlag(@NotNull BundleFlag bundleFlag) {
    if (!myParsedArguments.resolvedFlags.contains(bundleFlag)) {
      myParsedArguments.resolvedFlags.add(bundleFlag);
    }
  }

  /**
   * Appends "--name=value", the form the parse loop splits at the first "=".
   */
  static void addBundleProperty(@NotNull List<String> arguments, @NotNull BundleProperty property, @NotNull String value) {
    addBundleProperty(arguments, property.getName(), value);
  }

  private static void addBundleProperty(@NotNull List<String> arguments, @NotNull String propertyName, @NotNull String value) {
    arguments.add(PROPERTY_PREFIX + propertyName + PROPERTY_VALUE_SEPARATOR + value);
  }

  /**
   * Returns "--name=" with no value, suitable for prefix tests against arguments.
   */
  static String getBundlePropertyWithoutValue(@NotNull BundleProperty property) {
    return PROPERTY_PREFIX + property.getName() + PROPERTY_VALUE_SEPARATOR;
  }

  private static String getBundlePropertyWithValue(@NotNull BundleProperty property, @NotNull String value) {
    return PROPERTY_PREFIX + property.getName() + PROPERTY_VALUE_SEPARATOR + value;
  }

  /**
   * Builds "-Dname="; the trailing "=" keeps "-Dproduct.home=" from matching a longer key such as
   * "-Dproduct.homeX=...".
   */
  private static String constructJvmOptionWithoutValue(@NotNull String optionName) {
    return "-D" + optionName + PROPERTY_VALUE_SEPARATOR;
  }

  /**
   * Compares the product name case-insensitively; any name other than the two checked here gets
   * the dummy mapping.
   */
  private ProductSpecificJvmOptionToBundlePropertyMapping getProductSpecificJvmOptionToBundlePropertyMapping() {
    if (JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties).equalsIgnoreCase("youtrack")) {
      return new YouTrackJvmOptionToBundlePropertyMapping();
    }
    if (JarBuildProperty.PRODUCT_NAME.getMandatoryProperty(myJarProperties).equalsIgnoreCase("hub")) {
      return new HubJvmOptionsToBundlePropertyMapping();
    }
    return new DummyJvmOptionToBundlePropertyMapping();
  }

  /**
   * Result of one parse; the enclosing parser fills its fields directly, and callers read it
   * through the collect and get methods.
   */
  public static class ParsedArguments {
    @NotNull
    private final Map<String, String> resolvedBundleProperties = new HashMap<String, String>();

    /**
     * Loaded JVM options accepted for the nested process, stored without a prefix, such as
     * "-Xss2m"; the collect methods add "--J".
     */
    @NotNull
    private final Set<String> resolvedPlainJvmOptions = new HashSet<String>();

    /**
     * Whole "-J..." arguments, prefix included.
     */
    @NotNull
    private final Set<String> resolvedPersistentJvmOptionsFromArguments = new HashSet<String>();

    /**
     * Whole "--J..." arguments, plus "--J-D" options built from legacy JVM options.
     */
    @NotNull
    private final Set<String> resolvedOneTimeJvmOptionsFromArguments = new HashSet<String>();

    @NotNull
    private final Set<BundleFlag> resolvedFlags = new HashSet<BundleFlag>();

    /**
     * Null unless the positional argument contained "/"; includes the leading slash.
     */
    private String resolvedListenContext;

    @NotNull
    ArrayList<String> collectConfigureCommandArguments(boolean includeOneTimeProperties) {
      ArrayList<String> configureCommandArgs = new ArrayList<String>();
      for (BundleFlag flag : resolvedFlags) {
        if (flag.isApplicableToConfigure()) {
          configureCommandArgs.add(flag.getFlag());
        }
      }
      for (String bundleProperty : resolvedBundleProperties.keySet()) {
        addBundleProperty(configureCommandArgs, bundleProperty, resolvedBundleProperties.get(bundleProperty));
      }
      configureCommandArgs.addAll(resolvedPersistentJvmOptionsFromArguments);
      if (includeOneTimeProperties) {
        for (String plainJvmOption : resolvedPlainJvmOptions) {
          configureCommandArgs.add(ONETIME_JVM_OPTION_PREFIX + plainJvmOption);
        }
        configureCommandArgs.addAll(resolvedOneTimeJvmOptionsFromArguments);
      }
      return configureCommandArgs;
    }

    @NotNull
    ArrayList<String> collectRunArguments() {
      // Flags applicable to run, plain options with "--J" added, then one-time options; bundle
      // properties and persistent options are left out.
      ArrayList<String> runArguments = new ArrayList<String>();

      for (BundleFlag flag : resolvedFlags) {
        if (flag.isApplicableToRun()) {
          runArguments.add(flag.getFlag());
        }
      }
      for (String plainJvmOption : resolvedPlainJvmOptions) {
        runArguments.add(ONETIME_JVM_OPTION_PREFIX + plainJvmOption);
      }
      runArguments.addAll(resolvedOneTimeJvmOptionsFromArguments);
      return runArguments;
    }

    Path getDataDirFromCli() {
      // Null when the property was not given; otherwise the value as a Path, which Paths.get may
      // reject with InvalidPathException.
      String dataDirPropertyValue = resolvedBundleProperties.get(BundleProperty.DATA_DIR.getName());
      return dataDirPropertyValue != null ? Paths.get(dataDirPropertyValue) : null;
    }

    Path getBackupsDirFromCli() {
      String backupsDirPropertyValue = resolvedBundleProperties.get(BundleProperty.BACKUPS_DIR.getName());
      return backupsDirPropertyValue != null ? Paths.get(backupsDirPropertyValue) : null;
    }

    Path getLogsDirFromCli() {
      String logsDirPropertyValue = resolvedBundleProperties.get(BundleProperty.LOGS_DIR.getName());
      return logsDirPropertyValue != null ? Paths.get(logsDirPropertyValue) : null;
    }

    /**
     * Returns the raw string as given on the command line, or null.
     */
    String getBundlePropertyFromCli(@NotNull BundleProperty bundleProperty) {
      return resolvedBundleProperties.get(bundleProperty.getName());
    }

    boolean containsFlag(BundleFlag bundleFlag) {
      return resolvedFlags.contains(bundleFlag);
    }

    /**
     * Null when the positional argument had no context.
     */
    public String getListenContextFromCli() {
      return resolvedListenContext;
    }
  }

}
