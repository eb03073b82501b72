/*
 * Runs one scenario against five variants of a Drools rule set, each of which sums the
 * currentValue of facts whose name starts with "src" into the fact named "target". Each test calls
 * init() to build every DRL string and stores its chosen variant in drl. Then scenario() compiles
 * that text, inserts one target fact and two source facts, fires the rules, changes one source and
 * fires again. Both rounds check the target total and the number of firings, so every variant must
 * give totals 9 then 10 and fire counts 2 then 1. MyFact keeps its prior value on each set, and
 * the hand-written accumulate uses that value to undo a changed source.
 */
package com.sample;

import org.junit.Assert;
import org.junit.Test;
import org.kie.api.io.ResourceType;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.rule.FactHandle;
import org.kie.internal.utils.KieHelper;

public class DroolsTest {

    /**
     * Rule text that scenario() compiles; it stays null until a test assigns one of the variants
     * below after calling init().
     */
    String drl = null;

    String drl_accumulate = null;
    String drl_accumulate_without_no_loop = null;
	String drl_accumulate_sum = null;
    String drl_collect = null;
    String drl_without_accumulate_collect = null;

    /**
     * Rebuilds every variant string on each call. Every variant ends with the same RuleFollowing
     * rule, which matches only the target fact.
     */
    private void init() {

        StringBuilder builder = null;

        drl = null;

        builder = new StringBuilder();
        builder.append("import com.sample.DroolsTest.MyFact;\n");
        // no-loop stops the update($target) in this rule's consequence from reactivating the same
        // rule, since the target is one of its own patterns.
        builder.append("rule RuleAccumulate \n  no-loop true\n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("  $sum : Integer( ) from accumulate (\n");
        builder.append("    $v1: MyFact(name str[startsWith] \"src\", currentValue != null),\n");
        builder.append("    init ( int total = 0; ),\n");
        builder.append("    action (\n");
        builder.append("      total = total + $v1.getCurrentValue().intValue();\n");
        builder.append("      System.out.println(\"action  : plus  \" + $v1.toString() + \" then total=\" + total);\n");
        builder.append("    ),\n");
        // When a source fact changes, the engine runs reverse on the already changed object before
        // action, so currentValue holds the new number and previousValue must be subtracted
        // instead. Example: total 9, src2 set from 5 to 6 gives 9 - 5 = 4, then action gives 4 + 6
        // = 10; subtracting currentValue would give 9 - 6 + 6 = 9.
        builder.append("    reverse (\n");
        builder.append("      total = total - \n");
        // A fact never set since construction has no previousValue, so its constructor value is
        // the one that was added.
        builder.append("        ($v1.getPreviousValue() != null ? $v1.getPreviousValue().intValue() : $v1.getCurrentValue().intValue());\n");
        builder.append("      System.out.println(\"reverse : minus \" + $v1.toString() + \" then total=\" + total);\n");
        builder.append("    ),\n");
        builder.append("    result ( new Integer(total) )\n");
        builder.append("  );\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! \" + drools.getRule().getName() + \" total=\" + $sum);\n");
        builder.append("  $target.setCurrentValue($sum);\n");
        builder.append("  update($target);\n");
        builder.append("end\n");
        builder.append("\n");
        builder.append("rule RuleFollowing \n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! RuleFollowing target=\" + $target.toString());\n");
        builder.append("end\n");
        drl_accumulate = builder.toString();

        // Same rule, renamed, with no-loop and update(...) commented out in the DRL
        drl_accumulate_without_no_loop = drl_accumulate
                .replaceAll("RuleAccumulate", "RuleAccumulateWithOutNoLoop")
                .replaceAll("  no-loop", "  //no-loop")
                .replaceAll("  update", "  //update");

        builder = new StringBuilder();
        builder.append("import com.sample.DroolsTest.MyFact;\n");
        builder.append("rule RuleAccumulateSum \n  no-loop true\n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        // The built-in sum is bound as Number rather than Integer, so the consequence converts it
        // with intValue() before storing it.
        builder.append("  $sum : Number( ) from accumulate (\n");
        builder.append("    $v1: MyFact(name str[startsWith] \"src\", $val: currentValue != null),\n");
        builder.append("    sum( $val )\n");
        builder.append("  );\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! \" + drools.getRule().getName() + \" total=\" + $sum);\n");
        builder.append("  $target.setCurrentValue($sum.intValue());\n");
        builder.append("  update($target);\n");
        builder.append("end\n");
        builder.append("\n");
        builder.append("rule RuleFollowing \n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! RuleFollowing target=\" + $target.toString());\n");
        builder.append("end\n");
        drl_accumulate_sum = builder.toString();

        builder = new StringBuilder();
        builder.append("import java.util.ArrayList;\n");
        builder.append("import com.sample.DroolsTest.MyFact;\n");
        builder.append("rule RuleCollect \n  no-loop true\n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        // size > 0 keeps the rule from firing on an empty list when no source fact has a value;
        // the consequence then adds up the collected facts itself.
        builder.append("  $list : ArrayList( size > 0 ) from collect (\n");
        builder.append("    $v1: MyFact(name str[startsWith] \"src\", $val: currentValue != null)\n");
        builder.append("  );\n");
        builder.append("then\n");
        builder.append("  int $sum = 0;\n");
        builder.append("  for (Object obj : $list) {\n");
        builder.append("    MyFact myFact = (MyFact)obj;\n");
        builder.append("    $sum = $sum + myFact.getCurrentValue().intValue();\n");
        builder.append("    System.out.println(\" sum + \" + myFact.toString() + \" total is \" + $sum);\n");
        builder.append("  }\n");
        builder.append("  System.out.println(\" Fired!! \" + drools.getRule().getName() + \" total=\" + $sum);\n");
        builder.append("  $target.setCurrentValue($sum);\n");
        builder.append("  update($target);\n");
        builder.append("end\n");
        builder.append("\n");
        builder.append("rule RuleFollowing \n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! RuleFollowing target=\" + $target.toString());\n");
        builder.append("end\n");
        drl_collect = builder.toString();

        builder = new StringBuilder();
        builder.append("import com.sample.DroolsTest.MyFact;\n");
        builder.append("rule RuleWithOutAccumulateCollect \n  no-loop true\n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("  $src1 : MyFact(name str[startsWith] \"src\", currentValue != null);\n");
        // Ordering the pair by hashCode lets the two source facts match in only one order, so 4 +
        // 5 is summed in a single firing instead of two.
        builder.append("  $src2 : MyFact(hashCode() < $src1.hashCode(), name str[startsWith] \"src\", currentValue != null);\n");
        builder.append("then\n");
        builder.append("  int $sum = $src1.getCurrentValue().intValue();\n");
        builder.append("  $sum += $src2.getCurrentValue().intValue();\n");
        builder.append("  System.out.println(\" Fired!! \" + drools.getRule().getName() + \" total=\" + $sum);\n");
        builder.append("  $target.setCurrentValue($sum);\n");
        builder.append("  update($target);\n");
        builder.append("end\n");
        builder.append("\n");
        builder.append("rule RuleFollowing \n");
        builder.append("when\n");
        builder.append("  $target: MyFact(name == \"target\");\n");
        builder.append("then\n");
        builder.append("  System.out.println(\" Fired!! RuleFollowing target=\" + $target.toString());\n");
        builder.append("end\n");
        drl_without_accumulate_collect = builder.toString();

    }

    @Test
    public void test01AccumulateWithNoLoop() {
        init();
        drl = drl_accumulate;
        scenario();
    }

    /**
     * With no-loop and update commented out, the target change is never reported to the engine.
     * Nothing reacts to it, and the fire counts still come out as 2 and then 1.
     */
    @Test
    public void test02AccumulateWithOutNoLoop() {
        init();
        drl = drl_accumulate_without_no_loop;
        scenario();
    }

    @Test
    public void test03AccumulateWithNoLoopBySum() {
        init();
        drl = drl_accumulate_sum;
        scenario();
    }

    @Test
    public void test04Collect() {
        init();
        drl = drl_collect;
        scenario();
    }

    @Test
    public void test05WithOutAccumulateCollect() {
        init();
        drl = drl_without_accumulate_collect;
        scenario();
    }

    public void scenario() {

        int fireCount;

        // KieHelper builds a knowledge base straight from the DRL string given to addContent, so
        // each test compiles only its own variant.
        KieHelper helper = new KieHelper();

        System.out.println(new StringBuilder("\n* rule is\n").append(drl));

        helper.addContent(drl, ResourceType.DRL);
        KieSession ksession = helper.build().newKieSession();

        MyFact fact0 = new MyFact("target", 0);
        MyFact fact1 = new MyFact("src1", 4);
        MyFact fact2 = new MyFact("src2", 5);

        ksession.insert(fact0);
        ksession.insert(fact1);
        // Only fact2's handle is kept because it is the one fact updated later.
        FactHandle fh2 = ksession.insert(fact2);

        // First round: sources 4 + 5 give target 9. The summing rule fires once and RuleFollowing
        // fires once on the target, for 2 firings.
        fireCount = ksession.fireAllRules();

        Assert.assertEquals(9, fact0.getCurrentValue().intValue());
        Assert.assertEquals(2, fireCount);

        // setCurrentValue moves 5 into previousValue before storing 6. ksession.update then tells
        // the engine the fact changed, which the setter alone does not do.
        fact2.setCurrentValue(6);
        ksession.update(fh2, fact2);
        fireCount = ksession.fireAllRules();

        Assert.assertEquals(10, fact0.getCurrentValue().intValue());
        // Only the summing rule fires again: RuleFollowing reads just name, which no update changes.
        Assert.assertEquals(1, fireCount);

    }

    /**
     * Fact type shared by the test and the rules. Being static, its instances need no DroolsTest
     * object, and the DRL imports it by its nested name.
     */
    public static class MyFact {
        private String name = null;
        private Integer currentValue = null;
        private Integer previousValue = null;

        public MyFact(String name, Integer currentValue) {
            this.name = name;
            this.currentValue = currentValue;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getCurrentValue() {
            return currentValue;
        }

        /**
         * Each set shifts the old value into previousValue, so only one step of history is kept.
         * The accumulate reverse step depends on this to subtract the value being replaced.
         */
        public void setCurrentValue(Integer currentValue) {
            this.previousValue = this.currentValue;
            this.currentValue = currentValue;
        }

        public Integer getPreviousValue() {
            return previousValue;
        }

        @Override
        public String toString() {
            // name is left out of the printed text, so log lines show only the two values.
            return new StringBuilder().append("MyFact [currentValue=").append(currentValue).append(", previousValue=")
                    .append(previousValue).append("]").toString();
        }

    }
}
